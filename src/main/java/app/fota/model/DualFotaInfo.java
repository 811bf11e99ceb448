/*
 * Plain public holder for one dual query's answers; every field stays null or 0 until the code
 * that parses the answer fills it.
 */
package app.fota.model;

/**
 * What a dual query found on both buds. States are the hex text of the 16-bit FOTA state, e.g.
 * "02 11"; role is the agent's audio channel (2 = the agent is the right bud); firstVersion is the
 * agent's firmware version and secondVersion the partner's.
 */
public class DualFotaInfo {
    public String agentFotaState;
    public String partnerFotaState;
    public String firstVersion;
    public String secondVersion;
    public byte role;
    public byte partnerMode;
    /**
     * Checksum, version and URL come as one set per bud.
     */
    public String agentChecksum;
    public String agentVersion;
    public String agentUrl;
    public String partnerChecksum;
    public String partnerVersion;
    public String partnerUrl;
}
