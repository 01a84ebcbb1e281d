/*
 * Builds a LayerDrawable from the recolored, rounded layers of the generic_shadow resource, with
 * extra GradientDrawable layers stacked on top through addLayer. The array is sized up front, so
 * at most capacity layers can be added.
 */
package app.tts.events;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

/**
* Построение тени для разных Drawable-ресурсов с разными типами градиента.
*/
public class ShadowDrawableBuilder
{
		private GradientDrawable [] layers;
		/**
		 * Index of the last filled layer; -1 before the resource layers are copied.
		 */
		private int layerIndex = -1;

		public ShadowDrawableBuilder( int capacity, String color, float baseRadius )
		{
                        final LayerDrawable ld = ( LayerDrawable ) androidx.core.content.ContextCompat.getDrawable( BaseScreen.activity, R.drawable.generic_shadow );

			int i, max;
			// Создаем массив под используемые слои.
                        layers = new GradientDrawable [ capacity + ( max = ld.getNumberOfLayers() ) ];

			// Alpha prefixes joined to the hex color: "10" + "757575" parses to 0x10757575.
			// Integer.valueOf needs the result within int range, and these four entries cover at
			// most four resource layers.
			String [] layerColors = new String [] { "00", "10", "10", "10" }; 
			GradientDrawable gd;

                        float radius = BaseScreen.dpToPx( baseRadius );

			for ( i = 0; i < max; i++ )
			{
                                gd = (GradientDrawable) ld.getDrawable( i );
				layers[ i ] = gd;
				gd.setColor( Integer.valueOf( layerColors[ i ] + color, 16 ) );
				gd.setCornerRadius( radius );

				layerIndex++;
			}
		}

		/**
		* Добавляет слой с заданным радиусом и цветом (или градиентом).
		*/
                public final ShadowDrawableBuilder addLayer( float cornerRadius, int... colors )
		{
			final GradientDrawable gd = new GradientDrawable();

			gd.setCornerRadius( BaseScreen.dpToPx( cornerRadius ) );

			// A single color gives a solid fill and several give a gradient; an empty array throws
			// at colors[0].
			if ( colors.length > 1 )
			gd.setColors( colors );
			else
			gd.setColor( colors[ 0 ] );

			layers[ ++layerIndex ] = gd;

			return this;
		}

		/**
		* Возвращает тень по стандартным настройкам.
		*/
                public static Drawable defaultShadow()
		{
                        // One white 6dp layer drawn over the grey shadow layers, since
                        // LayerDrawable draws later layers on top.
                        return new ShadowDrawableBuilder( 1, "757575", 6f ).addLayer( 6f, 0xffffffff ).build();
		}

		/**
		* Собирает слои в один Drawable.
		*/
                public final Drawable build()
		{
                        final LayerDrawable rez = new LayerDrawable( layers );
			layerIndex = 0;

			return rez;
	}
}
