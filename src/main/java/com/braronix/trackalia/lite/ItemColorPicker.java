/*
 * A spinner row holding an id and a colour index; ItemColorPickerAdapter reads both through the
 * getters.
 */
package com.braronix.trackalia.lite;

/**
 * A row of the turnpoint colour spinner: color is the index of the colour, drawn by drawable
 * spcolor<color>.
 */
public class ItemColorPicker {
	protected long id;
	protected int color;

	/**
	 * The int id is widened to long so it can be returned by getItemId.
	 */
	public ItemColorPicker(int id, int color) {
		super();
		this.id = id;
		this.color = color;
	}

	public long getId() {
		return id;
	}

	public int getColor() {
		return color;
	}
}
