/*
 * Translates an int key symbol into an Android KeyEvent key code. The only method, toKeyCode,
 * tests its input in a fixed order: digits, a block of navigation symbols, a block of modifier
 * symbols, letters, and finally single symbols in a switch. The first matching branch decides the
 * result. Navigation, modifier and letter codes come from the three static tables, indexed by the
 * symbol's offset within its range. Symbols that match nothing are returned unchanged.
 */
package com.dornero.uvs.core.display;

import android.view.KeyEvent;

/**
 * Class to map key symbols to Android key codes
 */
public final class KeyMapper {

    /** To hold the Nav_Keys */
    private static final int[] navKeys = new int[]{
            KeyEvent.KEYCODE_HOME,
            KeyEvent.KEYCODE_DPAD_LEFT,
            KeyEvent.KEYCODE_DPAD_UP,
            KeyEvent.KEYCODE_DPAD_RIGHT,
            KeyEvent.KEYCODE_DPAD_DOWN,
            0, 0, 0,
            KeyEvent.KEYCODE_MENU,
            KeyEvent.KEYCODE_ENTER,
            0,
            KeyEvent.KEYCODE_BACK,
            KeyEvent.KEYCODE_VOLUME_UP,
            KeyEvent.KEYCODE_VOLUME_DOWN, 0
    };

    /** To hold the MOD_Keys */
    private static final int[] modKeys = new int[]{
            KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0,
            KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0,
            KeyEvent.KEYCODE_ALT_LEFT, KeyEvent.KEYCODE_ALT_RIGHT,
            0, 0, 0, 0
    };

    /** To hold the characters from "A" to "Z" */
    private static final int[] letterKeys = new int[] {
            /*a*/ KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_D,
            /*e*/ KeyEvent.KEYCODE_E, KeyEvent.KEYCODE_F, KeyEvent.KEYCODE_G, KeyEvent.KEYCODE_H,
            /*i*/ KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_J, KeyEvent.KEYCODE_K, KeyEvent.KEYCODE_L,
            /*m*/ KeyEvent.KEYCODE_M, KeyEvent.KEYCODE_N, KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_P,
            /*q*/ KeyEvent.KEYCODE_Q, KeyEvent.KEYCODE_R, KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_T,
            /*u*/ KeyEvent.KEYCODE_U, KeyEvent.KEYCODE_V, KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_X,
            /*y*/ KeyEvent.KEYCODE_Y, KeyEvent.KEYCODE_Z
    };

    /**
     * Maps a key symbol to an Android key code; unmapped symbols are returned unchanged
     */
    static int toKeyCode(int key) {
        if (key >= '0' && key <= '9') {
            // Digits '0' to '9' are 0x30 to 0x39, so the low four bits give 0 to 9; for example
            // '7' (0x37) becomes KEYCODE_0 + 7.
            key = (key & 0xF) + KeyEvent.KEYCODE_0;
        } else if (key >= 0xFF50 && key <= 0xFF5F) {
            // The low four bits index navKeys; table slots holding 0 map the symbol to 0, not to
            // itself.
            key = navKeys[key & 0xF];
        } else if (key >= 0xFFE1 && key <= 0xFFEE) {
            // Subtracting the range start gives indexes 0 to 13, matching the 14 entries of
            // modKeys.
            key = modKeys[key - 0xFFE1];
        } else if ((key >= 'A' && key <= 'Z')
                || (key >= 'a' && key <= 'z')) {
            // Masking with 0x5F clears the lowercase bit so both cases share one index; 'c' (0x63)
            // becomes 0x43, which is 67, and minus 65 gives index 2, KEYCODE_C.
            key = letterKeys[(key & 0x5F) - 65];
        } else {
            switch (key) {
                case 0xFF08: key = KeyEvent.KEYCODE_DEL; break;
                case 0xFF09: key = KeyEvent.KEYCODE_TAB; break;
                case ',':
                // Shifted and unshifted characters map to the same key code, so the shift state is
                // lost here.
                case '<': key = KeyEvent.KEYCODE_COMMA; break;
                case '.':
                case '>': key = KeyEvent.KEYCODE_PERIOD; break;
                case '/':
                case '?': key = KeyEvent.KEYCODE_SLASH; break;
                case 0xFF1B: key = KeyEvent.KEYCODE_BACK; break;
                case 0xFF0D: key = KeyEvent.KEYCODE_ENTER; break;
                case ' ': key = KeyEvent.KEYCODE_SPACE; break;
            }
        }
        return key;
    }
}
