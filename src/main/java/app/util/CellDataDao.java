/*
 * Static wrappers that each open a fresh CellDataDatabase, run one call on it and close it again,
 * so callers never hold a connection. Each exception is logged under a per-method tag and turned
 * into null or false. A failure therefore looks the same as a missing row or a rejected write.
 */
package app.util;

import android.content.Context;
import android.util.Log;

import com.telnelix.mobiqos.data.model.CellDataInfo;
import com.telnelix.mobiqos.data.model.LogFileInfo;

public class CellDataDao {
    public static CellDataInfo findCellData(Context cxt, String cellId) {
        try {
            CellDataDatabase db = new CellDataDatabase(cxt);
            db.open();
            CellDataInfo info = db.findCellData(cellId);
            db.close();
            return info;
        } catch (Exception e) {
            Log.e("CellDataInfoGet", e.toString());
            return null;
        }
    }

    public static boolean insertCellData(Context cxt, CellDataInfo info) {
        try {
            CellDataDatabase db = new CellDataDatabase(cxt);
            db.open();
            long result = db.insertCellData(info);
            db.close();
            // SQLiteDatabase.insert returns -1 when the row is rejected, which maps to false here;
            // any other value is the new row id.
            return result != -1;
        } catch (Exception e) {
            Log.e("CellDataInfoInsert", e.toString());
            return false;
        }
    }
    public static boolean updateCellData(Context cxt, CellDataInfo info) {
        try {
            CellDataDatabase db = new CellDataDatabase(cxt);
            db.open();
            // True only when at least one row with the matching CELL_ID was changed.
            boolean result = db.updateCellData(info);
            db.close();
            return result;
        } catch (Exception e) {
            Log.e("CellDataInfoUpdate", e.toString());
            return false;
        }
    }

    public static boolean insertLogFile(Context cxt, LogFileInfo info) {
        try {
            CellDataDatabase db = new CellDataDatabase(cxt);
            db.open();
            long result = db.insertLogFile(info);
            db.close();
            return result != -1;
        } catch (Exception e) {
            Log.e("LogFileInsert", e.toString());
            return false;
        }
    }
}
