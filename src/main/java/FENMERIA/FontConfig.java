package FENMERIA;

import javax.microedition.lcdui.Font;

final class FontConfig {

    static
    {
        // Results are discarded; these calls run once, at class initialization.
        Font.getFont(64, 1, 16);
        Font.getFont(64, 1, 16);
        Font.getFont(64, 0, 16);
        Font.getFont(64, 0, 8);
    }

    static boolean        initialized  = true;
    static int            titleHeight  = 24;
    static int            buttonY      = 50;
    static int            screenBottom = 104;
}
