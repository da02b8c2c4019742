/*
 * Loads one tile map from a text resource into a static byte grid and draws the part that is
 * visible on a 176×208 screen. The constructor loads the seven tile sheets and then the map.
 * drawMap reads the shared static offsets each frame to pick the visible rows and columns. It then
 * maps each tile value to a 16×16 cell of one sheet. drawTile shows that cell by clipping the
 * target rectangle and drawing the whole sheet shifted. Because tiles, mapId and the offsets are
 * static, every MapView shares one map, and the last one constructed sets it.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 
 * 此类用来显示地图块，保存地图数据并将地图绘图到缓冲区
 * 
 */
public class MapView {

    /**
     * 地图的左部位移
     */
    static int offsetX;

    /**
     * 地图的顶部位移
     */
    static int offsetY;

    /**
     * 每个瓦片的宽度和高度
     */
    static byte tileSize = 16;

    /**
     * 地图瓦片图片
     */
    Image[] tileImages = new Image[7];

    /**
     * 当前地图id
     */
    static byte mapId;

    /**
     * 地图可绘制的列数
     */
    static byte mapColumns;

    /**
     * 地图瓦片数据，一个数字代表一个瓦片
     */
    static byte[][] tiles = null;

    /**
     * @param mId
     *            地图id
     * @param sX
     *            地图左部位移
     * @param sY
     *            地图顶部位移
     */
    public MapView(byte mId, int sX, int sY) {
        // These fields are static, so a second MapView replaces the map and offsets for all
        // instances.
        mapId = mId;
        offsetX = sX;
        offsetY = sY;

        // Sheets load before the map. They are instance data, so each new MapView has its own
        // seven slots.
        loadImages();
        if (tiles != null) {
            tiles = null;
        }
        // On any loading error loadMap gives up silently, so tiles can stay null or be only partly
        // filled.
        loadMap(mapId);
    }

    /**
     * 载入地图瓦片对应的图片
     */
    public void loadImages() {
        // Only slot 0 is tested, so a sheet that failed to load in another slot is not retried
        // here.
        if (tileImages[0] == null) {
            for (int i = 0; i < 7; i++) {
                loadImage(i);
            }
        }
    }

    /**
     * 清除地图瓦片对应的图片
     */
    public void clearImages() {
        // After all slots are cleared, the next loadImages call sees slot 0 empty and reloads all
        // seven sheets.
        for (int i = 0; i < 7; i++) {
            tileImages[i] = null;
        }
    }

    /**
     * 绘制地图
     * 
     * @param g
     *            画笔
     */
    public void drawMap(Graphics g) {

        // With tileSize 16 the width 176 divides evenly, so only the first branch runs. Aligned
        // offsets give 11 columns, and otherwise 12 are needed for the partial columns at both
        // edges. Example: offsetX -40 gives -40 % 16 = -8, so mw = 12.
        int mw = 0, mh = 0;
        // 屏幕能显示的列数
        if ((176 % tileSize) == 0) {
            if (offsetX % tileSize == 0) {
                mw = 176 / tileSize;
            } else {
                mw = 176 / tileSize + 1;
            }
        } // 由于除法的误差而产生的多余一列
        else if ((176 % tileSize - tileSize) > (offsetX % tileSize)
                && (offsetX % tileSize) > -tileSize) {
            // This is reached only if tileSize no longer divides 176. Example with 12: 176 % 12 =
            // 8, so an offsetX % 12 between -12 and -4 (exclusive) gives 14 + 2 = 16 columns, and
            // any other offset gives 15.
            mw = 176 / tileSize + 2;
        } else {
            mw = 176 / tileSize + 1;
        }

        // 屏幕能显示的行数
        if ((208 % tileSize) == 0) {
            if (offsetY % tileSize == 0) {
                // 13 is 208 / 16 written out, so this branch only holds for 16-pixel tiles.
                mh = 13;
            } else {
                mh = 14;
            }
        } else if ((208 % tileSize - tileSize) > (offsetY % tileSize)
                && (offsetY % tileSize) > -tileSize) {
            mh = 208 / tileSize + 2;
        } else {
            mh = 208 / tileSize + 1;
        }
        // 绘图起始列和起始行
        int sc = -offsetX / tileSize;
        // The offsets are expected to be zero or negative while scrolling right or down. offsetX
        // -40 gives sc = 2, the first column partly on screen.
        int sr = -offsetY / tileSize;

        // Map ids above 3 leave mapColumns as it was, since it is static and this is the only
        // place it is set.
        if (mapId < 3) {
            mapColumns = 32;
        } else if (mapId == 3) {
            mapColumns = 16;
        }

        // Rows stop at 24 and columns at mapColumns, so a view near the map edge draws fewer cells
        // than mh × mw.
        for (int row = sr; (row < sr + mh) && (row < 24); row++) {
            int drawY = offsetY + row * tileSize;
            for (int column = sc; (column < sc + mw)
                    && (column < mapColumns); column++) {
                // Example: offsetX -40, column 2 gives drawX = -8, so the left half of that tile
                // falls off screen.
                int drawX = offsetX + column * tileSize;

                // Value 0 and any value above 63 draw nothing. A run of three values takes cells
                // from one sheet left to right, at x = 16 × (value − first of run). Each later run
                // moves down 16 pixels. Example: 13 → sheet 6, u = 16, v = 16.
                switch (tiles[row][column]) {

                case 1:
                case 2:
                case 3:
                    drawTile(g, drawX, drawY, tileImages[0],
                            16 * (tiles[row][column] - 1), 0, 16, 16,
                            Graphics.TOP | Graphics.LEFT);
                    break;

                // Sheets 4 and 5 are one cell wide, so these single values only change v.
                case 4:
                    drawTile(g, drawX, drawY, tileImages[4], 0, 0, 16, 16,
                            Graphics.TOP | Graphics.LEFT);
                    break;

                case 5:
                case 6:
                case 7:
                    drawTile(g, drawX, drawY, tileImages[6],
                            16 * (tiles[row][column] - 5), 0, 16, 16,
                            Graphics.TOP | Graphics.LEFT);
                    break;
                case 8:
                case 9:
                case 10:
                    drawTile(g, drawX, drawY, tileImages[0],
                            16 * (tiles[row][column] - 8), 16, 16, 16,
                            Graphics.TOP | Graphics.LEFT);
                    break;

                case 11:
                    drawTile(g, drawX, drawY, tileImages[4], 0, 16, 16, 16,
                            Graphics.TOP | Graphics.LEFT);
                    break;

                case 12:
                case 13:
                case 14:
                    drawTile(g, drawX, drawY, tileImages[6],
                            16 * (tiles[row][column] - 12), 16, 16, 16,
                            Graphics.TOP | Graphics.LEFT);
                    break;

                case 15:
                case 16:
                case 17:
                    drawTile(g, drawX, drawY, tileImages[0],
                            16 * (tiles[row][column] - 15), 32, 16, 16,
                            Graphics.TOP | Graphics.LEFT);
                    break;

                case 18:
                    drawTile(g, drawX, drawY, tileImages[4], 0, 32, 16, 16,
                            Graphics.TOP | Graphics.LEFT);
                    break;

                case 19:
                case 20:
                case 21:
                    drawTile(g, drawX, drawY, tileImages[6],
                            16 * (tiles[row][column] - 19), 32, 16, 16,
                            Graphics.TOP | Graphics.LEFT);
                    break;

                case 22:
                case 23:
                case 24:
                    drawTile(g, drawX, drawY, tileImages[0],
                            16 * (tiles[row][column] - 22), 48, 16, 16,
                            Graphics.TOP | Graphics.LEFT);
                    break;

                case 25:
                    drawTile(g, drawX, drawY, tileImages[4], 0, 48, 16, 16,
                            Graphics.TOP | Graphics.LEFT);
                    break;

                case 26:
                case 27:
                case 28:
                    drawTile(g, drawX, drawY, tileImages[6],
                            16 * (tiles[row][column] - 26), 48, 16, 16,
                            Graphics.TOP | Graphics.LEFT);
                    break;

                case 29:
                case 30:
                case 31:
                    // Values 29–38 use sheet 1, and 43–63 spread over sheets 2, 3 and 5 in turns.
                    drawTile(g, drawX, drawY, tileImages[1],
                            16 * (tiles[row][column] - 29), 0, 16, 16,
                            Graphics.TOP | Graphics.LEFT);
                    break;

                case 32:
                    drawTile(g, drawX, drawY, tileImages[4], 0, 64, 16, 16,
                            Graphics.TOP | Graphics.LEFT);
                    break;

                case 33:
                case 34:
                case 35:
                    drawTile(g, drawX, drawY, tileImages[6],
                            16 * (tiles[row][column] - 33), 64, 16, 16,
                            Graphics.TOP | Graphics.LEFT);
                    break;

                case 36:
                case 37:
                case 38:
                    drawTile(g, drawX, drawY, tileImages[1],
                            16 * (tiles[row][column] - 36), 16, 16, 16,
                            Graphics.TOP | Graphics.LEFT);
                    break;

                case 39:
                    drawTile(g, drawX, drawY, tileImages[5], 0, 0, 16, 16,
                            Graphics.TOP | Graphics.LEFT);
                    break;

                case 40:
                case 41:
                case 42:
                    drawTile(g, drawX, drawY, tileImages[6],
                            16 * (tiles[row][column] - 40), 80, 16, 16,
                            Graphics.TOP | Graphics.LEFT);
                    break;

                case 43:
                case 44:
                case 45:
                    drawTile(g, drawX, drawY, tileImages[3],
                            16 * (tiles[row][column] - 43), 0, 16, 16,
                            Graphics.TOP | Graphics.LEFT);
                    break;

                case 46:
                    drawTile(g, drawX, drawY, tileImages[5], 0, 16, 16, 16,
                            Graphics.TOP | Graphics.LEFT);
                    break;

                case 47:
                case 48:
                case 49:
                    drawTile(g, drawX, drawY, tileImages[2],
                            16 * (tiles[row][column] - 47), 0, 16, 16,
                            Graphics.TOP | Graphics.LEFT);
                    break;

                case 50:
                case 51:
                case 52:
                    drawTile(g, drawX, drawY, tileImages[3],
                            16 * (tiles[row][column] - 50), 16, 16, 16,
                            Graphics.TOP | Graphics.LEFT);
                    break;

                case 53:
                    drawTile(g, drawX, drawY, tileImages[5], 0, 32, 16, 16,
                            Graphics.TOP | Graphics.LEFT);
                    break;

                case 54:
                case 55:
                case 56:
                    drawTile(g, drawX, drawY, tileImages[2],
                            16 * (tiles[row][column] - 54), 16, 16, 16,
                            Graphics.TOP | Graphics.LEFT);
                    break;

                case 57:
                case 58:
                case 59:
                    drawTile(g, drawX, drawY, tileImages[3],
                            16 * (tiles[row][column] - 57), 32, 16, 16,
                            Graphics.TOP | Graphics.LEFT);
                    break;

                case 60:
                    drawTile(g, drawX, drawY, tileImages[5], 0, 48, 16, 16,
                            Graphics.TOP | Graphics.LEFT);
                    break;

                case 61:
                case 62:
                case 63:
                    drawTile(g, drawX, drawY, tileImages[2],
                            16 * (tiles[row][column] - 61), 32, 16, 16,
                            Graphics.TOP | Graphics.LEFT);
                    break;

                }
            }
        }
    }

    /**
     * 
     * 将图片中(u, v)处宽w高h的区域绘制到(x, y)
     * 
     */
    private static void drawTile(Graphics g, int x, int y, Image image, int u, int v,
            int w, int h, int anchor) {
        // Clipping to the target cell and drawing the whole sheet moved by (−u, −v) puts only the
        // (u, v) cell at (x, y). Example: u 16, v 16 puts the sheet's top-left corner at (x−16,
        // y−16).
        g.setClip(x, y, w, h); // 解决裁减图片的显示问题。
        g.drawImage(image, x - u, y - v, anchor); // 绘制瓦片
        // The clip is reset to the full screen, so any clip the caller set on g is lost after
        // every tile.
        g.setClip(0, 0, 176, 208); // 再恢复，以便下次绘制

    }

    /**
     * 读取地图
     * 
     * @param mapId
     *            地图id
     */
    private void loadMap(int mapId) {
        int mapRow = 0;
        // 行列计数
        int mapColumn = 0;
        // 暂时存放所选瓦片
        byte select = 0;
        // 瓦片编号的十位数值
        byte temp = 0;

        DataInputStream input = null;

        byte[] header = new byte[4];

        // Any exception, including a missing resource, ends loading silently. Rows read before it
        // keep their values, and later rows stay zero.
        try {

            // Example: mapId 2 reads "/map/2.map".
            input = new DataInputStream(getClass().getResourceAsStream(
                    "/map/" + mapId + ".map"));

            
            input.read(header);

            // The header holds four ASCII digits, and subtracting 48 ('0') turns them into
            // numbers. "2464" means 24 rows of 64 digit characters each.
            mapRow = ((header[0] - 48) * 10) + (header[1] - 48);
            mapColumn = ((header[2] - 48) * 10) + (header[3] - 48);

            byte[] rowDigits = new byte[mapColumn];

            tiles = null;
            // Each tile takes two digit characters, so a row holds mapColumn / 2 tiles. For the
            // example, that is 32.
            tiles = new byte[mapRow][mapColumn / 2];

            for (int row = 0; row < mapRow; row++) {

                // Two bytes are skipped before every row, including the first one right after the
                // header.
                input.read();
                input.read();
                input.read(rowDigits);
                int j = 0;
                

                for (int column = 0; column < mapColumn; column += 2) {

                    // A nonzero first digit gives the tens value. "13" → 10 + 3 = 13, and "07"
                    // leaves temp at 0, giving 7.
                    if (rowDigits[column] - 48 != 0) {
                        temp = (byte) (10 * (rowDigits[column] - 48));
                    }

                    select = (byte) (temp + rowDigits[column + 1] - 48);

                    tiles[row][j] = select;

                    j++;
                    // temp is cleared so a pair with a zero tens digit does not inherit the
                    // previous pair's tens.
                    temp = 0;

                }
            }

            input.close();

        } catch (Exception e) {
        }
    }

    /**
     * 载入地图图片
     * 
     * @param index
     *            地图图片Id
     */
    private void loadImage(int index) {
        if (tileImages[index] == null) {
            try {
                // Slots 0–6 load "/images/map0.png" to "/images/map6.png". An IOException leaves
                // that slot null.
                tileImages[index] = Image.createImage("/images/map" + index
                        + ".png");
                if (tileImages[index] == null) {
                   
                    loadImage(index);
                }
            } catch (IOException e) {
            }
        }
    }

}
