import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

import javax.microedition.rms.RecordStore;

/**
 * 游戏分数存储
 * 
 */
public class ScoreStore {

    RecordStore recordStore = null; // 记录库

    String playerName = "unknown"; // 默认用户名unknown

    int rank = 0; // 等级

    int score = 0;// 初始分数

    /**
     * 保存数据
     * 
     * @param playerName
     * @param score
     */
    public void saveScore(String playerName, int score) {
        try {
            // Each entry is one record holding a UTF name followed by an int score; loadScore and
            // updateScore rely on this layout. Failures are silently dropped.
            recordStore = RecordStore.openRecordStore("Score1", true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            out.writeUTF(playerName);
            out.writeInt(score);

            byte[] data = bos.toByteArray();
            recordStore.addRecord(data, 0, data.length);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            // A failed step leaves the store open: close it.
            try {
                recordStore.closeRecordStore();
            } catch (Exception e2) {
            }
        }
    }

    /**
     * 加载分数
     * 
     * @param recordId
     */
    public void loadScore(int recordId) {
        try {
            recordStore = RecordStore.openRecordStore("Score1", true);

            // Record IDs start at 1. On a missing record or read error the fields keep their
            // previous values.
            ByteArrayInputStream bis = new ByteArrayInputStream(recordStore
                    .getRecord(recordId));
            DataInputStream in = new DataInputStream(bis);

            try {
                playerName = in.readUTF();
                if (playerName.endsWith("无记录")) {
                    playerName = "unknown";
                }
                score = in.readInt();
            } catch (EOFException e) {

            }

            recordStore.closeRecordStore();
        } catch (Exception e) {
            // A failed step leaves the store open: close it.
            try {
                recordStore.closeRecordStore();
            } catch (Exception e2) {
            }
        }
    }

    /**
     * 获取记录个数
     */
    public int getRecordCount() {
        int len = 0;
        try {
            recordStore = RecordStore.openRecordStore("Score1", true);

            // Returns 0 when the store cannot be opened.
            len = recordStore.getNumRecords();
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
        return len;
    }

    /**
     * 更新数据
     * 
     * @param recordId
     * @param playerName
     * @param score
     */
    public void updateScore(int recordId, String playerName, int score) {
        try {
            loadScore(recordId);

            recordStore = RecordStore.openRecordStore("Score1", true);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            out.writeUTF(playerName);
            out.writeInt(score);

            byte[] data = bos.toByteArray();

            // setRecord only replaces an existing ID; an unknown recordId throws and nothing is
            // written.
            recordStore.setRecord(recordId, data, 0, data.length);

            recordStore.closeRecordStore();
        } catch (Exception e) {
            // A failed step leaves the store open: close it.
            try {
                recordStore.closeRecordStore();
            } catch (Exception e2) {
            }
        }
    }
}
