/*
 * Carries a second-authorization outcome as a status string, a TLV data string and an integer
 * result, all mutable through setters.
 */
package com.welbera.smartposapi.emv2;

public class TwiceAuthorResult {

    private String status;
    private String tlv;
    private int result;

    public TwiceAuthorResult() {
    }

    public TwiceAuthorResult(String status, String tlv) {
        this.status = status;
        this.tlv = tlv;
        // This constructor sets result to -1, while the no-argument constructor leaves it at 0.
        this.result = -1;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTlv() {
        return tlv;
    }

    public void setTlv(String tlv) {
        this.tlv = tlv;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    @Override
    public String toString() {
        // result is left out of this text.
        return "TwiceAuthorResponse [status=" + status + ", tlv=" + tlv + "]";
    }
}
