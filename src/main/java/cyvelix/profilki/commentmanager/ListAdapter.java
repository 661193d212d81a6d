/*
 * Binds each comment cursor row into the comment_row layout: author, text, readable date and post
 * name. Unread rows get bold text and their own background colour, and each row gets an avatar
 * from SingleCommentActivity.setBlankAvatar.
 */
package cyvelix.profilki.commentmanager;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

// wiersze glownej listy z kursora DbAdapter.getForMainList
public class ListAdapter extends CursorAdapter {

	public ListAdapter(Context context, Cursor c) {
		// With flags 0 the adapter registers no content observer, so it does not requery by
		// itself.
		super(context, c, 0);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.comment_row, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor c) {
		String authorName = c.getString(c.getColumnIndexOrThrow("author_name"));
		String authorId = c.getString(c.getColumnIndexOrThrow("author_id"));
		// A read column of 0 means unread; any other value counts as read.
		boolean unread = c.getInt(c.getColumnIndexOrThrow("read")) == 0;
		// The localized anonymous label replaces a null name in both the text and the avatar.
		if (authorName == null) authorName = context.getString(R.string.anonymous_user);

		TextView author = (TextView) view.findViewById(R.id.comment_row_author);
		author.setText(authorName);
		// Both branches set a style because row views are reused, and a recycled row would
		// otherwise keep the last row's bold typeface.
		author.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);
		((TextView) view.findViewById(R.id.comment_row_content)).setText(c.getString(c.getColumnIndexOrThrow("content")));
		((TextView) view.findViewById(R.id.comment_row_date)).setText(MyDate.getReadable(c.getInt(c.getColumnIndexOrThrow("created")),
				context.getString(R.string.today), context.getString(R.string.yesterday)));
		((TextView) view.findViewById(R.id.comment_row_post)).setText(c.getString(c.getColumnIndexOrThrow("post_name")));
		view.setBackgroundResource(unread ? R.color.unread_row : R.color.read_row);

		ImageView image = (ImageView) view.findViewById(R.id.comment_row_image);
		TextView letter = (TextView) view.findViewById(R.id.comment_row_letter);
		// A null or "0" author id gets the fixed seed "00000000" and name "Anon", so every such
		// commenter shares one avatar.
		if (authorId == null || authorId.equals("0")) SingleCommentActivity.setBlankAvatar(image, letter, "00000000", "Anon");
		else SingleCommentActivity.setBlankAvatar(image, letter, authorId, authorName);
	}
}
