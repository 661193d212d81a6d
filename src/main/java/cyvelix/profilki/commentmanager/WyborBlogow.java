/*
 * Lets the user tick which blogs to watch. It merges the list in GlownaAktywnosc.blogsArray with
 * the stored selection, shows it as a multi-choice list and counts the ticked blogs. On OK it
 * writes the selection and count back and notifies the host activity, which must implement
 * NoticeDialogListener.
 */
package cyvelix.profilki.commentmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import java.util.ArrayList;

public class WyborBlogow extends DialogFragment {
	
	NoticeDialogListener mListener;
	BlogListStorage blogListStorage;
	/**
	 * Number of ticked blogs; it starts from the blogs already selected and follows each tick
	 * change.
	 */
	int countSelected = 0;
	
	public interface NoticeDialogListener {
		public void onDialogPositiveClick(DialogFragment dialog);
		public void onDialogNegativeClick(DialogFragment dialog);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (NoticeDialogListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
			+ " must implement NoticeDialogListener");
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		blogListStorage = new BlogListStorage(getActivity());
		Log.i("aaa", "Tworzymy fragment");
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final ArrayList<ArrayList<String>> blogsArray = GlownaAktywnosc.blogsArray;
		// Each entry holds the blog name at index 1 and, when present, a selection flag of "1" or
		// "0" at index 2.
		final ArrayList<ArrayList<String>> blogsWithSelected = blogListStorage.getWithSelected(blogsArray);
		int totalArrayItems = blogsWithSelected.size();
		final String[] blogsNames = new String[totalArrayItems];
		boolean[] blogsSelected = new boolean[totalArrayItems];
		
		int i = 0;
		
		for(ArrayList<String> temp: blogsWithSelected) {
			blogsNames[i] = temp.get(1);
			// Entries without a flag get "0", so the click handler's set(2) has a slot to write.
			if(temp.size() == 2) {
        		blogsWithSelected.get(i).add("0");
        		blogsSelected[i] = false;
        	} else if(temp.get(2).equals("1")) {
				blogsSelected[i] = true;
				countSelected++;
			} else blogsSelected[i] = false;
			i++;
		}
		// The fragment is also non-cancellable, so back or an outside tap cannot dismiss it
		// without a button.
		setCancelable(false);
		final int countSelectedFirst = countSelected;
		
		builder.setTitle(R.string.chooseblogs).setCancelable(false)
		
		
           .setMultiChoiceItems(blogsNames, blogsSelected, new DialogInterface.OnMultiChoiceClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            	   
                   if (isChecked) {
                	   blogsWithSelected.get(which).set(2,("1"));
                       countSelected++;
                   } else {
                	   // The count drops only when the flag was "1", so an entry already at "0"
                	   // does not lower it.
                	   if(blogsWithSelected.get(which).get(2).equals("1")) {
                		   blogsWithSelected.get(which).set(2,("0"));
                		   countSelected--;
                	   }
                   }
               }
           })
		
		
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				
				// Publishes the count and stores the flags before notifying the host.
				GlownaAktywnosc.selectedBlogsNumber = countSelected;
				blogListStorage.setSelected(blogsWithSelected);
				mListener.onDialogPositiveClick(WyborBlogow.this);
			}
		})
		
		.setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Log.i("aaa", "on dialog positive... " + countSelectedFirst);
				// Quit reports an error to the host only when nothing was selected when the dialog
				// opened; otherwise it just closes, leaving the stored selection unchanged.
				if(countSelectedFirst == 0) {	
					GlownaAktywnosc.errorMsg = getResources().getString(R.string.errorMsgNoChosen);
					mListener.onDialogNegativeClick(WyborBlogow.this);
				}
			}
		});

		
		

		
		return builder.create();
		
	}
}
