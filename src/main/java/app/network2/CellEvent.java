/*
 * Carries one cell-measurement reading as an event object whose public fields are filled in by
 * whoever creates it. toCellServeInfo copies those fields into a CellServeInfo record, and
 * toString renders them for logs. The optional cellData link supplies the cell and site keys; when
 * it is null those keys become empty strings and hasCell reports false.
 */
package app.network2;

import com.telnelix.mobiqos.data.model.CellDataInfo;
import com.telnelix.mobiqos.data.model.CellServeInfo;

import app.util.StringUtils;

import java.util.Date;
import java.util.EventObject;

public class CellEvent extends EventObject {

    /**
     * String fields start as empty text, so a field that is never set is copied and printed as ""
     * rather than null; the Integer fields start as null.
     */
    public String event = "", ta = "", bsic = "";
    public String cellId = "", ltePci = "", psc = "", lteCqi = "", arfcn = "", lteSnr = "";
    public Integer lac, ci, nodeId, level;
    public String cellType = "", operatorName = "", netType = "", operator = "",
            quality = "";
    public CellDataInfo cellData;
    /**
     * Stamped when the event object is constructed, not when the values were measured, and copied
     * into DateTime by toCellServeInfo.
     */
    public  Date date = new Date();

    public CellEvent(Object source) {
        super(source);
    }

    public CellServeInfo toCellServeInfo() {
        // The local is named ci and shadows the Integer field ci, which is why the field is read
        // as this.ci below.
        CellServeInfo ci = new CellServeInfo();
        ci.CellId = cellId;
        ci.CellKey = cellData == null ? "" : cellData.CellKey;
        ci.CI = this.ci;
        ci.CellType = cellType;
        ci.Lac = lac;
        ci.Event = event;
        ci.NodeId = nodeId;
        ci.Quality = quality;
        ci.Level = level;
        ci.DateTime = date;
        ci.NetWorkType = netType;
        ci.Operator = operator;
        ci.SiteKey = cellData == null ? "" : cellData.SiteKey;
        ci.LteSnr = lteSnr;
        ci.Arfcn = arfcn;
        ci.LteCqi = lteCqi;
        ci.Psc = psc;
        ci.LtePci = ltePci;
        ci.Bsic = bsic;
        ci.Ta = ta;
        return  ci;
    }

    public boolean hasCell() {
        if (this.cellData == null) {
            return false;
        }

        // An empty CellKey counts the same as a missing cellData: both give false.
        return !this.cellData.CellKey.equals("");
    }

    @Override
    public String toString() {
        // operatorName appears only in this text and is not copied by toCellServeInfo; cellData's
        // own text is appended only when it is present.
        return  "Time=" + StringUtils.formatDateTime(date) +
                ",Event = " + event +
                ",CellId=" + cellId +
                ",Level=" + level +
                ",Quality=" + quality +
                ",Lac = " + lac +
                ",CI = " + ci +
                ",NodeId = " + nodeId +
                ",LteSnr = " + lteSnr +
                ",LtePci = " + ltePci +
                ",LteCqi = " + lteCqi +
                ",Arfcn = " + arfcn +
                ",Psc = " + psc +
                ",CellType = " + cellType +
                ",Operator = " + operator +
                ",OperatorName = " + operatorName +
                ",Bsic = " + bsic +
                ",TA = " + ta +
                ",NetWorkType = " + netType + "," +
                (cellData == null ? "" : cellData.toString());
    }
}
