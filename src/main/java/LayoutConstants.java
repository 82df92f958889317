public interface LayoutConstants {

    /**
     * Interface fields are set once, when the interface is first used, and the sizes stay in
     * descending order: 12, 9, 6.
     */
    byte[] sizeTable = Tables.createSizeTable();
    boolean isReady = Tables.initialize();

    // MicroEmulator rewrites the MIDlet's classes with a bytecode library that cannot call a static
    // interface method, so the methods sit in a nested class.
    final class Tables {
        static byte[] createSizeTable() {
            int[] layoutFlags = {0, 0, 0, 1, 1, 1};
            int[] colors = {16777215, 16711680, 4210752, 255, 16777215, 16777215, 16777215, 65280, 16777215, 16776960,
                    12632128, 0, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 65535,
                    16777215, 16777215, 40863, 16777215, 16777215, 16777215, 16777215};
            return new byte[]{12, 9, 6};
        }

        static boolean initialize() {
            int[] layoutValues = {0, 0, 2, 0, 0, 4, 0, 1, 0, 0, 0, 0, 0, 0, 0};
            int[] masks = {1, 2, 4, 8, 16, 1, 1, 1, 1, 1, 1, 1, 1, 1};
            return true;
        }
    }
}
