/*
 * Compares two objects in one of two ways chosen by kind. Kind 0 hands both objects to the
 * two-argument function held in target and returns the int value of its numeric result. Any other
 * kind treats target as a toggle group and the objects as its buttons, and orders them by checked
 * state, then pressed state, then child index.
 */
package app.browse;

import kotlin.jvm.functions.Function2;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.Comparator;

public final class ComparatorAdapter implements Comparator {
	
	/**
	 * 0 selects the function path; every other value selects the button path, where target must be
	 * a MaterialButtonToggleGroup and both objects MaterialButtons, or the casts throw.
	 */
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
				Function2 comparator = (Function2) target;
				return ((Number) comparator.invoke(o1, o2)).intValue();
			}
			default: {
				int compareValue;
				MaterialButtonToggleGroup group = (MaterialButtonToggleGroup) target;
				MaterialButton button1 = (MaterialButton) o1;
				MaterialButton button2 = (MaterialButton) o2;
				// Sort key order is the checked state, then pressed state, then position in the group, so
				// ties fall back to layout order.
				compareValue = Boolean.compare(button1.isChecked(), button2.isChecked());
				// Boolean.compare puts false before true, so unchecked buttons sort ahead of
				// checked ones, and unpressed ahead of pressed.
				if (compareValue == 0) {
					compareValue = Boolean.compare(button1.isPressed(), button2.isPressed());
					if (compareValue == 0) {
						// indexOfChild gives -1 for a button outside the group, so such a button
						// sorts before members when the first two keys tie.
						compareValue = Integer.compare(group.indexOfChild(button1), group.indexOfChild(button2));
					}
				}
				return compareValue;
			}
		}
	}
}
