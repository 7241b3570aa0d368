package app.browse;

import com.zendevik.remotehmi.FavoriteActivity;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.Comparator;

/**
 * Two comparators behind one class: kind 0 delegates to the wrapped function, any other kind
 * orders toggle-group buttons.
 */
public final class ComparatorAdapter implements Comparator {
	
	public final int kind;
	public final Object target;
	
	public ComparatorAdapter(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}
	
	@Override
	public final int compare(Object o1, Object o2) {
		switch (kind) {
			case 0: {
				h3.l_2 comparator = (h3.l_2) target;
				int ignored = FavoriteActivity.NONE;
				return ((Number) comparator.f(o1, o2)).intValue();
			}
			default: {
				int compareValue;
				MaterialButtonToggleGroup group = (MaterialButtonToggleGroup) target;
				MaterialButton button1 = (MaterialButton) o1;
				MaterialButton button2 = (MaterialButton) o2;
				// Sort key order is button1.o, then pressed state, then position in the group, so
				// ties fall back to layout order.
				compareValue = Boolean.valueOf(button1.o).compareTo(Boolean.valueOf(button2.o));
				if (compareValue == 0) {
					compareValue = Boolean.valueOf(button1.isPressed()).compareTo(Boolean.valueOf(button2.isPressed()));
					if (compareValue == 0) {
						compareValue = Integer.compare(group.indexOfChild(button1), group.indexOfChild(button2));
					}
				}
				return compareValue;
			}
		}
	}
}
