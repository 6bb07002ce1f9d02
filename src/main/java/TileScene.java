/*
 * Builds a side-scrolling tile level, draws it into a 192x160 back buffer and answers pixel
 * collision queries against it. loadLevel reads the stage's tile file, swaps palette colours for
 * levels past 3, and renders each 8x8 tile into a tile sheet image. It then loads the map, two
 * bytes per cell, into mapData and the one-bit-per-pixel collision masks, and pre-draws the first
 * columns through drawCell. Each advanceScroll step draws a few more cells into the back buffer,
 * which is used as a ring of 24 columns, and moves the slide fields so that paintSlide shows the
 * buffer as two clipped pieces. isBlocked adds scrollSteps and scrollY to a screen point to find
 * the map cell and its mask bit. The read helpers decode values from the shared headerBuf and
 * scratch buffers, so each one must come straight after the read that filled its buffer.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileScene {
   boolean backgroundLoaded = false;
   public static Image background;
   /**
    * One bit per pixel column of a mask row, most significant bit first, so index 0 tests 0x80 and
    * index 7 tests 0x01.
    */
   byte[] bitMask = new byte[]{Byte.MIN_VALUE, 64, 32, 16, 8, 4, 2, 1};
   int probeX;
   int probeY;
   int tileCol;
   int tileRow;
   int tileIndex;
   byte tileFlags;
   int tileId;
   int tick = 0;
   boolean finished = false;
   /**
    * Horizontal scroll in pixels since the level started. advanceScroll raises it by one per call,
    * and isBlocked adds it to probe x positions.
    */
   public static int scrollSteps;
   public static int scrollY;
   /**
    * The slide fields split the ring-shaped back buffer into two screen strips. The left strip
    * grows and the right strip shrinks by one pixel per scroll step.
    */
   int slideLeft;
   int slideRightX;
   public int maxScroll;
   public int rowCount;
   private int mapWidthPx;
   private int slideLeftOffset;
   private int slideRightOffset;
   private int slideLeftWidth;
   private int slideRightWidth;
   public int scale = 1;
   public int cameraY = 0;
   byte tileHeight;
   byte tileWidth;
   int bytesPerRow;
   int levelIndex;
   byte paletteSize;
   short maskTileCount;
   int cellX;
   int cellY;
   public int cellsPerColumn;
   public int mapWidth;
   public byte cellIndex;
   public int cameraX;
   Image tileSheet;
   /**
    * 192x160 holds 24 columns by 20 rows of 8-pixel cells. drawCell wraps its column counter at 24
    * to match.
    */
   Image backBuffer = Image.createImage(192, 160);
   Graphics backGraphics;
   int slideToggle;
   /**
    * Indexed [palette][entry]. Each entry is a 12-bit colour packed as 0x0RGB.
    */
   private short[][] tileTable;
   private byte[] tilePixels;
   private byte[] collisionMask;
   private byte[] tileIndices;
   /**
    * Map cells stored row by row, two bytes each. Bits 0-7 of the first byte and bit 0 of the
    * second byte form a 9-bit tile id, and bits 4-6 of the second byte hold collision flags.
    */
   private byte[] mapData;
   /**
    * The first remapCount entries are source colours and the next remapCount entries are their
    * replacements at the same index.
    */
   private short[] remapKeys;
   private short[] spriteTable;
   private byte[] scratch;
   private byte[] headerBuf;

   public void loadLevel(String levelName) {
      this.clearTileData();
      this.finished = false;
      scrollY = 0;
      int levelNumber = GameCanvas.level;
      // The stage cycles 1, 2, 3, 1, ... so levels 4 and up reuse the stage files. For example,
      // level 5 loads stage 2 with colour remapping applied.
      int stage = (GameCanvas.level - 1) % 3 + 1;

      try {
         byte remapCount = 0;
         int read;
         int offset;
         if (levelNumber > 3) {
            // Tch.bin maps palette colours to replacement colours for the later levels
            InputStream remapStream = this.getClass().getResourceAsStream("Tch.bin");
            DataInputStream remapData = new DataInputStream(remapStream);
            // Each level past 3 has a 2-byte slot, so level 5 skips 2 bytes to reach its slot.
            remapData.skip((levelNumber - 4) * 2);
            offset = 0;

            // Every fill loop of this form repeats read until the buffer is full or the stream
            // ends. The final -1 is added to offset, but the loop exits at that point anyway.
            do {
               read = remapData.read(this.scratch, offset, this.scratch.length - offset);
               offset += read;
            } while(read != -1 && offset < this.scratch.length);

            remapData.skip(this.readShort());
            offset = 0;

            do {
               read = remapData.read(this.headerBuf, offset, this.headerBuf.length - offset);
               offset += read;
            } while(read != -1 && offset < this.headerBuf.length);

            remapData.read(this.headerBuf);
            remapCount = this.readByte();
            this.remapKeys = new short[remapCount * 2];

            for(int key = 0; key < remapCount * 2; ++key) {
               offset = 0;

               do {
                  read = remapData.read(this.scratch, offset, this.scratch.length - offset);
                  offset += read;
               } while(read != -1 && offset < this.scratch.length);

               remapData.read(this.scratch);
               this.remapKeys[key] = this.readShort();
            }

            remapStream.close();
         }

         InputStream tileStream = this.getClass().getResourceAsStream(new StringBuffer(levelName).append(stage).append(".tbg").toString());
         DataInputStream tileData = new DataInputStream(tileStream);
         offset = 0;

         do {
            read = tileData.read(this.headerBuf, offset, this.headerBuf.length - offset);
            offset += read;
         } while(read != -1 && offset < this.headerBuf.length);

         // In order, the tile file header holds: palette size (4 or 16), palette count, tile
         // count, tile width, tile height, map width and cells per column. Each field is read into
         // headerBuf or scratch.
         this.paletteSize = this.readByte();
         offset = 0;

         do {
            read = tileData.read(this.headerBuf, offset, this.headerBuf.length - offset);
            offset += read;
         } while(read != -1 && offset < this.headerBuf.length);

         byte paletteCount = this.readByte();
         offset = 0;

         do {
            read = tileData.read(this.scratch, offset, this.scratch.length - offset);
            offset += read;
         } while(read != -1 && offset < this.scratch.length);

         int tileCount = this.readInt();
         offset = 0;

         do {
            read = tileData.read(this.headerBuf, offset, this.headerBuf.length - offset);
            offset += read;
         } while(read != -1 && offset < this.headerBuf.length);

         this.tileWidth = this.readByte();
         offset = 0;

         do {
            read = tileData.read(this.headerBuf, offset, this.headerBuf.length - offset);
            offset += read;
         } while(read != -1 && offset < this.headerBuf.length);

         this.tileHeight = this.readByte();
         offset = 0;

         do {
            read = tileData.read(this.scratch, offset, this.scratch.length - offset);
            offset += read;
         } while(read != -1 && offset < this.scratch.length);

         this.mapWidth = this.readInt();
         offset = 0;

         do {
            read = tileData.read(this.scratch, offset, this.scratch.length - offset);
            offset += read;
         } while(read != -1 && offset < this.scratch.length);

         this.cellsPerColumn = this.readInt();
         this.tileTable = new short[paletteCount][this.paletteSize];

         for(int palette = 0; palette < paletteCount; ++palette) {
            for(int entry = 0; entry < this.paletteSize; ++entry) {
               offset = 0;

               do {
                  read = tileData.read(this.scratch, offset, this.scratch.length - offset);
                  offset += read;
               } while(read != -1 && offset < this.scratch.length);

               short color = this.readShort();
               if (levelNumber > 3) {
                  for(int key = 0; key < remapCount; ++key) {
                     // Palette colours are swapped before the tile sheet is drawn, so the remapped
                     // levels get new colours without needing separate tile files.
                     if (color == this.remapKeys[key]) {
                        color = this.remapKeys[remapCount + key];
                        break;
                     }
                  }
               }

               this.tileTable[palette][entry] = color;
            }
         }

         this.remapKeys = null;
         // A tile is 8 rows of 2 bytes (16 bytes) with 4 colours, or 8 rows of 4 bytes (32 bytes)
         // with 16 colours. For example, 70 tiles at 16 colours need 70 << 5 = 2240 bytes.
         this.tilePixels = new byte[tileCount << (this.paletteSize == 4 ? 4 : 5)];
         offset = 0;

         do {
            read = tileData.read(this.tilePixels, offset, this.tilePixels.length - offset);
            offset += read;
         } while(read != -1 && offset < this.tilePixels.length);

         this.tileIndices = new byte[tileCount];
         offset = 0;

         do {
            read = tileData.read(this.tileIndices, offset, tileCount - offset);
            offset += read;
         } while(read != -1 && offset < tileCount);

         tileStream.close();
         this.tileSheet = null;
         int sheetWidth;
         int sheetHeight;
         // The sheet is at most 32 tiles wide. For example, 70 tiles give a 256x24 sheet, because
         // 70/32 + 1 = 3 rows.
         if (tileCount < 33) {
            sheetWidth = tileCount * 8;
            sheetHeight = 8;
         } else {
            sheetWidth = 256;
            sheetHeight = (tileCount / 32 + 1) * 8;
         }

         this.tileSheet = Image.createImage(sheetWidth, sheetHeight);
         this.bytesPerRow = this.paletteSize == 4 ? 2 : 4;
         // The colour loop below reads an 8x8 block, so tileHeight and tileWidth must both be at
         // least 8.
         int[][] pixels = new int[this.tileHeight][this.tileWidth];
         int[] packed = new int[this.bytesPerRow];
         Graphics sheetGraphics = this.tileSheet.getGraphics();

         // decode each packed 8x8 tile into the tile sheet, 32 tiles per sheet row
         for(int tile = 0; tile < tileCount; ++tile) {
            int pixelOffset = tile << (this.paletteSize == 4 ? 4 : 5);
            // Tile 69 lands at x = (69 & 31) * 8 = 40 and y = (69 / 32) * 8 = 16. drawCell uses
            // the same formula to find it again.
            int sheetX = (tile & 31) << 3;
            int sheetY = tile / 32 << 3;

            for(int row = 0; row < this.tileHeight; ++row) {
               if (this.bytesPerRow == 2) {
                  packed[0] = this.unsignedByte(this.tilePixels[pixelOffset]);
                  packed[1] = this.unsignedByte(this.tilePixels[pixelOffset + 1]);
                  pixelOffset += 2;

                  for(int k = 0; k < 4; ++k) {
                     // At 2 bits per pixel, the leftmost pixel is in the top bits. Byte 0xE4
                     // decodes to the pixels 3, 2, 1, 0.
                     pixels[row][k] = packed[0] >> 6 - k * 2 & 3;
                     pixels[row][4 + k] = packed[1] >> 6 - k * 2 & 3;
                  }
               } else {
                  for(int k = 0; k < 4; ++k) {
                     packed[k] = this.unsignedByte(this.tilePixels[pixelOffset + k]);
                  }

                  pixelOffset += 4;

                  for(int k = 0; k < 2; ++k) {
                     // At 4 bits per pixel, the high nibble is the left pixel. Byte 0x5A decodes
                     // to the pixels 5 and 10.
                     pixels[row][k] = packed[0] >> 4 - k * 4 & 15;
                     pixels[row][2 + k] = packed[1] >> 4 - k * 4 & 15;
                     pixels[row][4 + k] = packed[2] >> 4 - k * 4 & 15;
                     pixels[row][6 + k] = packed[3] >> 4 - k * 4 & 15;
                  }
               }
            }

            byte palette = this.tileIndices[tile];

            for(int y = 0; y < 8; ++y) {
               for(int x = 0; x < 8; ++x) {
                  // Each 4-bit channel is multiplied by 16. For example, 0x0F84 becomes red 240,
                  // green 128 and blue 64.
                  short color = this.tileTable[palette][pixels[y][x]];
                  int blue = (color & 15) << 4;
                  int redGreen = color >> 4;
                  sheetGraphics.setColor((redGreen >> 4 & 15) << 4, (redGreen & 15) << 4, blue);
                  // Pixels are filled one at a time with fillRect, because the sheet is drawn with
                  // Graphics calls and not from an RGB array.
                  sheetGraphics.fillRect(x + sheetX, y + sheetY, 1, 1);
               }
            }
         }

         this.tilePixels = null;
         this.tileIndices = null;
         this.tileTable = null;
         this.collisionMask = null;
         // The map name is fixed and does not use levelName. The map is read into mapData's fixed
         // 11400 bytes, so a larger map file is cut short.
         InputStream mapStream = this.getClass().getResourceAsStream(new StringBuffer("/Lev").append(stage).append(".map").toString());
         DataInputStream mapIn = new DataInputStream(mapStream);
         offset = 0;

         do {
            read = mapIn.read(this.mapData, offset, this.mapData.length - offset);
            offset += read;
         } while(read != -1 && offset < this.mapData.length);

         mapStream.close();
         InputStream maskStream = this.getClass().getResourceAsStream(new StringBuffer(levelName).append(stage).append(".msk").toString());
         DataInputStream maskIn = new DataInputStream(maskStream);
         offset = 0;

         do {
            read = maskIn.read(this.scratch, offset, this.scratch.length - offset);
            offset += read;
         } while(read != -1 && offset < this.scratch.length);

         this.maskTileCount = this.readShort();
         // Each mask tile has 8 bytes, one per pixel row, and these are looked up in isBlocked.
         this.collisionMask = new byte[this.maskTileCount * 8];
         offset = 0;

         do {
            read = maskIn.read(this.collisionMask, offset, this.collisionMask.length - offset);
            offset += read;
         } while(read != -1 && offset < this.collisionMask.length);

         maskStream.close();
      } catch (Exception ignored) {
      }

      // This code runs even if an exception above stopped loading part way, so it may use fields
      // left over from an earlier level.
      this.mapWidthPx = 18 * this.tileWidth;
      this.cellX = 0;
      scrollSteps = 0;
      this.cellY = 0;
      this.cellIndex = 0;
      this.slideLeft = 0;
      this.slideRightX = 0;

      // The loop calls drawCell cellsPerColumn * 23 times, which fills buffer columns 0 to 22 from
      // the first 23 map columns before any scrolling.
      for(int column = 0; column < this.cellsPerColumn; ++column) {
         for(int cell = 0; cell < 23; ++cell) {
            this.drawCell();
         }
      }

      this.maxScroll = this.mapWidth * this.tileWidth;
      this.rowCount = this.tileHeight;
      this.slideLeftOffset = 0;
      this.slideLeftWidth = 176;
      this.slideRightWidth = 0;
      this.slideRightOffset = this.tileHeight * 24;
      // These assignments win over the four above them. The whole buffer starts in the right
      // strip, shown from offset 0, and the left strip is empty.
      this.slideLeft = 192;
      this.slideLeftWidth = 0;
      this.slideRightWidth = 192;
      this.slideRightOffset = 0;
   }

   public void loadBackground(String bgName, boolean refresh) {
      // The tile sheet is dropped here as well, so drawCell cannot draw again until loadLevel
      // rebuilds it.
      this.tileSheet = null;
      this.backgroundLoaded = false;
      background = null;

      try {
         background = Image.createImage(new StringBuffer(bgName).append(".png").toString());
      } catch (Exception ignored) {
      }

      // This flag is set even when the image failed to load, so paintBackground also checks
      // background for null.
      this.backgroundLoaded = true;
   }

   public void releaseResources() {
      this.tileSheet = null;
      this.spriteTable = null;
   }

   public TileScene() {
      this.backGraphics = this.backBuffer.getGraphics();
      this.slideToggle = 0;
      this.tileTable = null;
      this.tilePixels = null;
      this.collisionMask = null;
      this.tileIndices = null;
      this.mapData = new byte[11400];
      this.remapKeys = null;
      this.spriteTable = null;
      this.scratch = null;
      // headerBuf holds one byte for readByte, and scratch holds two bytes for readShort and
      // readInt.
      this.headerBuf = new byte[1];
      this.scratch = new byte[2];
   }

   public void clearTileData() {
      this.tileTable = null;
      this.tilePixels = null;
      this.tileIndices = null;
   }

   public void drawCell() {
      int x = this.cellY * this.tileWidth;
      int y = this.cellIndex * this.tileHeight;
      // The map is stored row by row, so map column 3 in row 2 of a 40-wide map is at byte (3 +
      // 80) * 2 = 166.
      int mapOffset = (this.cellX + this.cellIndex * this.mapWidth) * 2;
      int tile = this.unsignedByte(this.mapData[mapOffset]) + ((this.unsignedByte(this.mapData[mapOffset + 1]) & 1) << 8);
      int sheetX = (tile & 31) << 3;
      int sheetY = tile / 32 << 3;
      this.backGraphics.setClip(x, y, 8, 8);
      // The clip limits drawing to one 8x8 cell. The sheet is moved so that the tile's sheet
      // position lands on (x, y).
      this.backGraphics.drawImage(this.tileSheet, x - sheetX, y - sheetY, 0);
      ++this.cellIndex;
      // After each column of cells, the next map column is used. Past the last map column, that
      // column is drawn again.
      if (this.cellIndex >= this.cellsPerColumn) {
         this.cellIndex = 0;
         ++this.cellX;
         if (this.cellX >= this.mapWidth) {
            this.cellX = this.mapWidth - 1;
         }

         ++this.cellY;
         // Buffer columns 0 to 23 form a ring, so scrolling writes new columns over the ones that
         // have scrolled off.
         if (this.cellY > 23) {
            this.cellY = 0;
         }
      }

   }

   private int unsignedByte(byte value) {
      int result = value;
      if (value < 0) {
         // This is the byte's unsigned value. For example, -1 becomes 127 + 128 = 255.
         result = (value & 127) + 128;
      }

      return result;
   }

   private byte readByte() {
      return this.headerBuf[0];
   }

   private short readShort() {
      // Little-endian: the low byte is unsigned and the high byte keeps its sign. For example,
      // {0x34, 0x12} gives 0x1234.
      short low = this.scratch[0] < 0 ? (short)((this.scratch[0] & 127) + 128) : (short)this.scratch[0];
      low = (short)(low | (short)(this.scratch[1] << 8));
      return low;
   }

   private int readInt() {
      int result = this.scratch[0] < 0 ? (this.scratch[0] & 127) + 128 : this.scratch[0];
      // Both bytes are treated as unsigned, so the result is 0 to 65535. For example, {0x10, 0x01}
      // gives 272.
      result |= this.scratch[1] < 0 ? (this.scratch[1] & 255) << 8 : this.scratch[1] << 8;
      return result;
   }

   public void pauseGame() {
   }

   public void resumeGame() {
   }

   public void advanceScroll() {
      if (!this.finished) {
         GameCanvas.reserved--;
         // Drawing 3 and then 2 cells gives 5 cells per two steps. With 20 cells per column, that
         // finishes one 8-pixel column every 8 steps, matching the one-pixel scroll per step.
         if (this.slideToggle == 1) {
            this.drawCell();
            this.drawCell();
            this.slideToggle = 0;
         } else {
            this.slideToggle = 1;
            this.drawCell();
            this.drawCell();
            this.drawCell();
         }

         ++scrollSteps;
         // Scrolling stops when the right screen edge, 176 pixels on, reaches the map's pixel
         // width.
         if (scrollSteps >= this.mapWidth * this.tileWidth - 176) {
            this.finished = true;
         }

         --this.slideLeft;
         ++this.slideLeftWidth;
         --this.slideRightWidth;
         ++this.slideRightOffset;
         // After 192 steps, the ring has come full circle, so the buffer lines up with the screen
         // again.
         if (this.slideRightOffset >= 192) {
            this.slideLeft = 192;
            this.slideLeftWidth = 0;
            this.slideRightWidth = 192;
            this.slideRightOffset = 0;
         }

      }
   }

   public void scrollUp() {
      // Vertical scroll never goes below 0.
      if (scrollY > 0) {
         --scrollY;
      }
   }

   public void scrollDown() {
      // The view stops where the map ends: cellsPerColumn rows of rowCount pixels less the 160-pixel view.
      if (scrollY < this.cellsPerColumn * this.rowCount - 160) {
         ++scrollY;
      }
   }

   /**
    * If the background image is missing, this loads the one named "t" and then draws it at full
    * screen.
    */
   public void paintBackground(Graphics g) {
      if (background == null) {
         this.loadBackground("t", true);
      }

      if (this.backgroundLoaded && background != null) {
         g.setClip(0, 0, 176, 208);
         g.drawImage(background, 0, 0, 0);
      }

   }

   public void paintSlide(Graphics g) {
      if (this.slideLeftWidth > 0) {
         // After n scroll steps, screen x 0 to 191-n shows buffer columns n to 191, and screen x
         // 192-n onward shows buffer columns 0 to n-1. Both strips sit at y 32 and are 160 pixels
         // high.
         g.setClip(this.slideLeft, 32, this.slideLeftWidth, 160);
         g.drawImage(this.backBuffer, this.slideLeft - this.slideLeftOffset, 32, 0);
      }

      if (this.slideRightWidth > 0) {
         g.setClip(this.slideRightX, 32, this.slideRightWidth, 160);
         g.drawImage(this.backBuffer, this.slideRightX - this.slideRightOffset, 32, 0);
      }

   }

   public boolean isBlocked(short x, short y) {
      // The screen point is converted to map pixels. Anything outside 0 to 2279 by 0 to 159 is
      // never blocked; 2280 by 160 is 285 by 20 cells, the 5700 cells held in mapData.
      this.probeX = x + scrollSteps;
      this.probeY = y + scrollY;
      if (this.probeX <= 2279 && this.probeX >= 0 && this.probeY >= 0 && this.probeY <= 159) {
         this.tileCol = this.probeX >> 3;
         this.tileRow = this.probeY >> 3;
         this.tileIndex = (this.tileRow * this.mapWidth + this.tileCol) * 2;
         this.tileFlags = (byte)(this.mapData[this.tileIndex + 1] >> 4 & 7);
         // A zero flag field marks a passable cell, so the mask is not checked.
         if (this.tileFlags == 0) {
            return false;
         } else {
            this.tileId = this.unsignedByte(this.mapData[this.tileIndex]) + ((this.mapData[this.tileIndex + 1] & 1) << 8);
            // A tile id with no mask entry counts as passable.
            if (this.tileId >= this.maskTileCount) {
               return false;
            } else {
               this.probeX &= 7;
               this.probeY &= 7;
               // For example, probe (13, 19) is in cell (1, 2) at pixel (5, 3). This reads mask
               // byte tileId * 8 + 3 and tests bit 0x04.
               return (this.collisionMask[(this.tileId << 3) + this.probeY] & this.bitMask[this.probeX]) != 0;
            }
         }
      }
      return false;
   }
}
