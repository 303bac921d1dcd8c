/*
 * Holds the six identifiers of one download-link request, which AsdDownloadLinkRequest.Builder
 * copies field by field into its JSON body. Each field starts as an empty string, so a field that
 * is never set goes out as empty text. A setter can still store null.
 */
package request;

/**
 * Parameters of one firmware image download-link request to the firmware cloud (ASD).
 */
public class AsdDownloadLinkParams {
    private String pid = "";
    private String vid = "";
    private String serialNo = "";
    private String mdfid = "";
    private String transId = "";
    private String imageGuid = "";

    public String getPid() { return pid; }

    public void setPid(String pid) { this.pid = pid; }

    public String getVid() { return vid; }

    public void setVid(String vid) { this.vid = vid; }

    public String getSerialNo() { return serialNo; }

    public void setSerialNo(String serialNo) { this.serialNo = serialNo; }

    public String getMdfid() { return mdfid; }

    public void setMdfid(String mdfid) { this.mdfid = mdfid; }

    public String getTransId() { return transId; }

    public void setTransId(String transId) { this.transId = transId; }

    public String getImageGuid() { return imageGuid; }

    public void setImageGuid(String imageGuid) { this.imageGuid = imageGuid; }

    @Override
    public String toString() {
        // Lists all six fields in declaration order, the same fields the builder puts in the
        // request body.
        return "AsdDownloadLinkParams(pid=" + pid + ", vid=" + vid + ", serialNo=" + serialNo + ", mdfid=" + mdfid
                + ", transId=" + transId + ", imageGuid=" + imageGuid + ")";
    }
}
