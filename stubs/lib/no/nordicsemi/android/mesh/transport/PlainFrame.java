/*
 * Stand-in for Nordic's nRF Mesh library (not served here): the plain frame that takes the place
 * of the encrypted, segmented network PDU inside a proxy PDU. Layout:
 *   byte 0: 0x00 mesh message, 0x02 proxy configuration message;
 *   mesh message: src (2, big-endian), dst (2, big-endian), access payload = opcode (1 byte below
 *   0x7F, 2 bytes big-endian for 0x8000-0xBFFF, 3 bytes for vendor opcodes: 0xC0 | op6 then the
 *   company id little-endian) followed by the parameters;
 *   proxy configuration: opcode (1), then the parameters.
 */
package no.nordicsemi.android.mesh.transport;

import java.util.Arrays;

import no.nordicsemi.android.mesh.utils.MeshParserUtils;

public final class PlainFrame {
    public static final int TYPE_MESH_MESSAGE = 0x00;
    public static final int TYPE_PROXY_CONFIGURATION = 0x02;

    private PlainFrame() {
    }

    /** Frames the message; a mesh message also gets src and dst. */
    public static byte[] create(int src, int dst, MeshMessage message) {
        message.mSrc = src;
        message.mDst = dst;
        byte[] payload = MeshParserUtils.concat(message.getOpCodeBytes(), message.mParameters);
        if (message instanceof ProxyConfigMessage) {
            return MeshParserUtils.concat(new byte[]{TYPE_PROXY_CONFIGURATION}, payload);
        }
        byte[] header = {TYPE_MESH_MESSAGE, (byte) (src >> 8), (byte) src, (byte) (dst >> 8), (byte) dst};
        return MeshParserUtils.concat(header, payload);
    }

    public static boolean isMeshMessage(byte[] pdu) {
        return pdu.length >= 6 && pdu[0] == TYPE_MESH_MESSAGE;
    }

    public static int getSrc(byte[] pdu) {
        return ((pdu[1] & 0xFF) << 8) | (pdu[2] & 0xFF);
    }

    public static int getDst(byte[] pdu) {
        return ((pdu[3] & 0xFF) << 8) | (pdu[4] & 0xFF);
    }

    public static byte[] getAccessPayload(byte[] pdu) {
        return Arrays.copyOfRange(pdu, 5, pdu.length);
    }

    /** The status message a mesh-message frame carries, with src and dst set; null for an opcode not known here. */
    public static MeshMessage parse(byte[] pdu) {
        byte[] payload = getAccessPayload(pdu);
        int first = payload[0] & 0xFF;
        MeshMessage message;
        if ((first & 0xC0) == 0xC0) {
            int company = (payload[1] & 0xFF) | (payload[2] & 0xFF) << 8;
            message = new VendorModelMessageStatus(first & 0x3F, company, Arrays.copyOfRange(payload, 3, payload.length));
        } else if ((first & 0x80) != 0) {
            int opCode = (first << 8) | (payload[1] & 0xFF);
            message = parseSigMessage(opCode, Arrays.copyOfRange(payload, 2, payload.length));
        } else {
            message = parseSigMessage(first, Arrays.copyOfRange(payload, 1, payload.length));
        }
        if (message != null) {
            message.mSrc = getSrc(pdu);
            message.mDst = getDst(pdu);
        }
        return message;
    }

    private static MeshMessage parseSigMessage(int opCode, byte[] parameters) {
        switch (opCode) {
            case 0x02:
                return new ConfigCompositionDataStatus(parameters);
            case 0x8003:
                return new ConfigAppKeyStatus(parameters);
            case 0x800E:
                return new ConfigDefaultTtlStatus(parameters);
            case 0x8025:
                return new ConfigNetworkTransmitStatus(parameters);
            case 0x803E:
                return new ConfigModelAppStatus(parameters);
            case 0x8204:
                return new GenericOnOffStatus(parameters);
            case 0x824E:
                return new LightLightnessStatus(parameters);
            case 0x8260:
                return new LightCtlStatus(parameters);
            case 0x801F:
                return new ConfigModelSubscriptionStatus(parameters);
            case 0x804A:
                return new ConfigNodeResetStatus();
            default:
                return null;
        }
    }
}
