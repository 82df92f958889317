public interface LayoutConstants {

    /**
     * Interface fields are set once, when the interface is first used, and the maximum energies
     * stay in descending order: 12, 9, 6.
     */
    byte[] maxEnergy = Tables.createEnergyTable();
    boolean isReady = Tables.initialize();

    // MicroEmulator rewrites the MIDlet's classes with a bytecode library that cannot call a static
    // interface method, so the methods sit in a nested class.
    final class Tables {
        static byte[] createEnergyTable() {
            return new byte[]{12, 9, 6};
        }

        static boolean initialize() {
            return true;
        }
    }
}
