/*
 * Gives fixed names to the generated R.styleable arrays. Such an array is passed to
 * obtainStyledAttributes, and the indexes in the notes below are positions in it.
 */
package app.ui2;

import com.zenmelin.workout.quarotia.R;

/**
 * The attribute sets the app's custom views read from their layout attributes (declare-styleable
 * in values/attrs.xml).
 */
public final class StyleableIds {

	/** ProgressWheel, ProgressWheelExample: 0 bar colour, 2 bar width, 8 rim colour. */
	public static final int[] attrIdsGroup122 = R.styleable.ProgressWheel;

	/** ProgressView: the same layout as the progress wheel. */
	public static final int[] progressViewAttrs = R.styleable.ProgressView;

	/** SimpleText: 0 text size, 1 text colour, 2 text. */
	public static final int[] attrIdsGroup136 = R.styleable.SimpleText;

	/** StrView: 0 the index of the stored string. */
	public static final int[] attrIdsGroup146 = R.styleable.StrView;

	/**
	 * Holds only constants, so no instance is made.
	 */
	private StyleableIds() {
	}
}
