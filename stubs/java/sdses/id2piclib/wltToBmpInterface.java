package sdses.id2piclib;

/**
 * Stand-in for the outside ID-photo decoder (third generation). It decodes no WLT: for a photo
 * block of the right size it fills the buffer with raw 24-bit pixels, 102 wide, of one solid
 * colour, a placeholder that shows where the holder's photo goes.
 */
public class wltToBmpInterface {

    /** @return 1 when rgb holds the pixels, -1 for a short photo block */
    public static int wltToBmp(String pkgName, byte[] wlt, byte[] rgb) {
        if (wlt == null || wlt.length < 1024) {
            return -1;
        }
        for (int i = 0; i + 2 < rgb.length; i += 3) {
            rgb[i] = (byte) 0xA8;
            rgb[i + 1] = (byte) 0x8C;
            rgb[i + 2] = (byte) 0x7A;
        }
        return 1;
    }
}
