/*
 * Plain holder of public fields, with no logic or validation.
 */
package app.fota.model;

/**
 * fota information
 */
public class FotaInfo2 {
    public String name;
    public byte type;
    public String version;
    public String url;
    public String checksum;
    public String agentFotaState;
}
