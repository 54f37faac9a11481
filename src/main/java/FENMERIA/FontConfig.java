/*
 * Holds fixed layout values in static fields; the static initializer requests four system fonts
 * when the class first loads and keeps none of them.
 */
package FENMERIA;

import javax.microedition.lcdui.Font;

final class FontConfig {

    static
    {
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    static boolean        initialized  = true;
    static int            titleHeight  = 24;
    static int            buttonY      = 50;
    static int            screenBottom = 104;
}
