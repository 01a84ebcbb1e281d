package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.zenmelin.workout.quarotia.R;

/**
 * Wraps a context with the theme overlay style read from the attributes.
 */

public class ThemeWrapper{
  private static final int[] themeAttrs  = new  int[]{
          android.R.attr.theme, R.attr.theme 
  };

  private static final int[] styleAttrs  = new  int[]{
          R.attr.materialThemeOverlay 
  };

  private static int readThemeStyle(Context base, AttributeSet attrs)
  {
      final TypedArray themeAttrArray = base.obtainStyledAttributes(attrs, themeAttrs);
      int theme = themeAttrArray.getResourceId(0,0);	//android:theme
      int theme2 = themeAttrArray.getResourceId(1,0);	//customTheme
      themeAttrArray.recycle();
      // A zero from android:theme falls back to customTheme; zero from both yields zero and no
      // theme is applied.
      return theme==0? theme2 : theme;		//both set, android:theme wins
  }


/**
  * Reads the overlay style, falling back to the given default style attribute and resource.
  */
  private static int readStyleResId(Context base, AttributeSet attrs, int defStyleAttr, int defStyleRes)
  {
      final TypedArray styleAttrArray = base.obtainStyledAttributes(attrs, styleAttrs, defStyleAttr, defStyleRes);
      // Zero means the overlay attribute is absent from attrs and from both defaults.
      int res = styleAttrArray.getResourceId(0,0);
      styleAttrArray.recycle();
      return res;
  }


  /** Tries to apply the overlay style and the theme attributes
  *
  * Return wrapped context or the base context
  * Theme defined via android:theme has precedence over R.attr.theme
  */
  public static Context createThemedContext(Context base, AttributeSet attrs, int defStyleAttr, int defStyleRes)
  {
    int style = readStyleResId(base, attrs, defStyleAttr, defStyleRes);
    // Skips wrapping when the base context already carries this exact overlay style, so repeated
    // inflation does not stack identical wrappers.
    boolean here = base instanceof ContextThemeWrapper  && ((ContextThemeWrapper)base).getThemeResId()==style ; 

    // A zero style means no overlay was resolved from attrs, defStyleAttr or defStyleRes; the base
    // context is then returned unchanged and the theme attributes are ignored.
    if (style!=0 && !here){
        Context ctx =  new ContextThemeWrapper(base, style);
        int theme = readThemeStyle(base, attrs);
        if (theme!=0) {
          // The theme is read from the base context, not the wrapper, and applied with force=true
          // so its values override the overlay style.
          ctx.getTheme().applyStyle(theme,true);
        }
        return ctx;
    }
    return base;
  }

}
