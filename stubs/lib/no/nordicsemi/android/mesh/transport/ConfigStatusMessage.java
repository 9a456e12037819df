/*
 * Stand-in for Nordic's nRF Mesh library (not served here): ConfigStatusMessage, a configuration
 * status with the status code of the Mesh Profile (4.3.5); a status without such a field reports
 * Success.
 */
package no.nordicsemi.android.mesh.transport;

public abstract class ConfigStatusMessage extends ConfigMessage {
    private static final String[] NAMES = {
            "Success", "Invalid Address", "Invalid Model", "Invalid AppKey Index",
            "Invalid NetKey Index", "Insufficient Resources", "Key Index Already Stored",
            "Invalid Publish Parameters", "Not a Subscribe Model", "Storage Failure",
            "Feature Not Supported", "Cannot Update", "Cannot Remove", "Cannot Bind",
            "Temporarily Unable to Change State", "Cannot Set", "Unspecified Error",
            "Invalid Binding"};

    int mStatusCode;

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getStatusCodeName() {
        return mStatusCode < NAMES.length ? NAMES[mStatusCode] : "RFU";
    }

    public boolean isSuccessful() {
        return mStatusCode == 0x00;
    }
}
