package com.brinovia.fscmeshlib.mesh.transport;

/**
 * Base class for status messages received with an application key.
 * Parsing of the specific parameters is done by the extending type in {@link #parseStatusParameters()}.
 */
public abstract class ApplicationStatusMessage extends MeshMessage {
    /**
     * Constructs a {@link ApplicationStatusMessage} from the access message received from the mesh network.
     *
     * @param message received from the mesh network.
     */
    public ApplicationStatusMessage(AccessMessage message) {
        // Only keeps the received message; nothing is parsed and mParameters is not set here.
        this.mMessage = message;
    }

    /**
     * Application Key Identifier.
     *
     * @return the AID of the received message.
     */
    @Override
    public final int getAid() {
        // Delegates to the received message, so a null message given to the constructor makes this
        // throw NullPointerException.
        return mMessage.getAid();
    }

    /**
     * Application Key Flag.
     *
     * @return a constant value of 0x01 because application messages use an application key.
     */
    @Override
    public final int getAkf() {
        return 1;
    }

    /**
     * Returns the parameters field.
     *
     * @return the parameters field of the message or {@code null}.
     */
    @Override
    public final byte[] getParameters() {
        return mParameters;
    }

    /**
     * Returns the source address.
     *
     * @return source address of the message.
     */
    public int getSrcAddress() {
        // Also reads from the received message and throws NullPointerException if it was null.
        return mMessage.getSrc();
    }

    /**
     * Parses the specific parameter bytes of the status message according to type.
     */
    public abstract void parseStatusParameters();
}
