/*
 * Handles confirmation of a favorite's deletion. On click it splits the main activity's current
 * connection item into tab-separated fields. If the first field equals this favorite's name, it
 * rewrites the item with that field blanked and the next six kept. It then removes the entry at
 * index from the application's favorites, and refreshes the adapters of the favorite edit and
 * favorite list screens that are open.
 */
package app.browse;

import android.content.DialogInterface;
import android.widget.BaseAdapter;

import com.zendevik.remotehmi.FavoriteActivity;
import com.zendevik.remotehmi.FavoriteEditActivity;
import com.zendevik.remotehmi.MainActivity;
import com.zendevik.remotehmi.MyApplication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FavoriteDeleteListener implements DialogInterface.OnClickListener {
	
	public final String name;
	public final MyApplication app;
	public final int index;
	
	public FavoriteDeleteListener(MyApplication app, String name, int index) {
		this.app = app;
		this.name = name;
		this.index = index;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		MainActivity mainActivity;
		mainActivity = app.mainActivity;
		// The main activity must exist here; a null reference throws.
		Objects.requireNonNull(mainActivity);
		CharSequence input = mainActivity.connectionItem;
		// Split the connection item on tabs
		Pattern pattern = Pattern.compile("\t");
		Matcher matcher = pattern.matcher(input);
		List parts;
		// With no tab the whole item is one field. Otherwise each tab ends a field and the text
		// after the last tab is the final one, so "a\tb\t" gives ["a","b",""].
		if (!matcher.find()) {
			parts = Collections.singletonList(input.toString());
		} else {
			ArrayList found = new ArrayList<>(10);
			int start = 0;
			do {
				found.add(input.subSequence(start, matcher.start()).toString());
				start = matcher.end();
			} while (matcher.find());
			found.add(input.subSequence(start, input.length()).toString());
			parts = found;
		}
		// Drop trailing empty fields
		Collection trimmed = Collections.emptyList();
		// Walks back from the end to the last non-empty field and keeps everything up to it, so
		// ["a","b",""] becomes ["a","b"]. If every field is empty, the result stays an empty list.
		ListIterator iterator = parts.listIterator(parts.size());
		while (iterator.hasPrevious()) {
			if (((String) iterator.previous()).length() != 0) {
				// After previous(), nextIndex is the index of the element just returned, so the +1
				// makes the sublist include it.
				trimmed = new ArrayList(parts.subList(0, iterator.nextIndex() + 1));
				break;
			}
		}
		String[] fields = (String[]) trimmed.toArray(new String[0]);
		String connectionName = NetUtils.getField(fields, 0);
		if (name.equals(connectionName)) {
			String panelName = NetUtils.getField(fields, 1);
			String ipAddress = NetUtils.getField(fields, 2);
			String portNo = NetUtils.getField(fields, 3);
			String userName = NetUtils.getField(fields, 4);
			String password = NetUtils.getField(fields, 5);
			String registerPassword = NetUtils.getField(fields, 6);
			// Only the name field is emptied, so the item no longer matches the deleted name but
			// keeps its panel, address, port and credentials.
			String newConnectionItem = String.format(
					"%s\t%s\t%s\t%s\t%s\t%s\t%s", "", panelName, ipAddress, portNo,
					userName, password, registerPassword);
			MainActivity mainActivity2;
			mainActivity2 = app.mainActivity;
			Objects.requireNonNull(mainActivity2);
			mainActivity2.connectionItem = newConnectionItem;
		}
		// Removal is by position, so index must still point at the favorite being deleted; name is
		// used only in the comparison above.
		app.favorites.remove(index);
		FavoriteEditActivity editActivity;
		editActivity = app.favoriteEditActivity;
		// Either screen may be closed and is then skipped, but an open one must have its adapter
		// set.
		if (!(editActivity == null)) {
            BaseAdapter adapter = editActivity.adapter;
            Objects.requireNonNull(adapter);
            adapter.notifyDataSetChanged();
        }
		FavoriteActivity favoriteActivity;
		favoriteActivity = app.favoriteActivity;
		if (!(favoriteActivity != null)) return;
		BaseAdapter adapter = favoriteActivity.adapter;
		Objects.requireNonNull(adapter);
		adapter.notifyDataSetChanged();
	}
}
