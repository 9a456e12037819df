/*
 * Stand-in for Nordic's nRF Mesh library (not served here): MeshMessage, the base of every
 * message sent or received. It keeps the opcode, the parameters and the addresses of the
 * plain frame that carried it (see PlainFrame).
 */
package no.nordicsemi.android.mesh.transport;

public abstract class MeshMessage {
    /** Parameters of the access payload (after the opcode), multi-byte fields little-endian. */
    public byte[] mParameters = new byte[0];
    int mSrc;
    int mDst;

    /** The opcode; for vendor messages the 6-bit vendor opcode. */
    public abstract int getOpCode();

    public byte[] getParameters() {
        return mParameters;
    }

    public int getSrc() {
        return mSrc;
    }

    public int getDst() {
        return mDst;
    }

    /** Opcode bytes of the access payload: 1 byte below 0x7F, else 2 bytes big-endian. */
    byte[] getOpCodeBytes() {
        int opCode = getOpCode();
        if (opCode < 0x7F) {
            return new byte[]{(byte) opCode};
        }
        return new byte[]{(byte) (opCode >> 8), (byte) opCode};
    }
}
