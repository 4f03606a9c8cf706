package unnamed;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
  public static Font font = GameCanvas.defaultFont;
  public static final int CHAR_WIDTH = font.charWidth('\u4e2d');
  public static final int FONT_HEIGHT;
  public static int gameState;
  public static int nextState;
  public static int frameCount;
  public static int tickCount;
  public static int[] values;
  public static Unit[] sprites;
  public int[] gradientColors = {0x33, 0x04};
  public int[] colors = {0xFFFFFF, 0xFFFFFF};
  public static final short[] SHORT_TABLE;
  public static int selection;
  public static int scrollX;
  public static int scrollY;
  public static short[][][] extraLayers;
  public static boolean loading;
  public static int counter;
  public static int delay;
  public static int tileWidthShift;
  public static int tileHeightShift;
  public static boolean useBuffer;
  public static short[][][] tileLayers;
  public static Image[] tileImages;
  public static byte[] tilesetColumns;
  public static boolean mapReady;
  public static Image backBuffer;
  public static Graphics backGraphics;
  public static int backTileWidth;
  public static int backTileHeight;
  public static int mapHeight;
  public static int mapTileCols;
  public static int tileWidth;
  public static int tileHeight;
  public static int mapPixelWidth;
  public static int mapPixelHeight;
  public static int backRows;
  public static int backCols;
  public static int cachedLeft;
  public static int cachedRight;
  public static int cachedTop;
  public static int cachedBottom;
  public static int gridHeight;
  public static int gridWidth;
  public static int cellWidth;
  public static int cellHeight;
  public static String[] strings;
  public static byte[] dataBytes;
  public static int byteTableCount;
  public static byte[] byteTable;
  public static int entryCount;
  public static int shortTableCount;
  public static short[] shortTableValues;
  public static int[] entryOffsets;
  public static short[] entryPartsA;  // 4 shorts per entry
  public static short[] entryPartsB;  // 4 shorts per entry
  public static int groupCount;
  public static short[] groupIds;
  public static short[] groupSizes;
  public static short[][] groupItems;
  public static byte[][][] groupData;
  public static Image[] animImages;
  public static AnimationData[] anims;
  public static int animCount;
  public static int[] animFlags;
  public static final Object[] imageCache;
  public static Unit[] allSprites;
  public static Unit[] visibleObjects;
  public static int visibleCount;
  public static int activeCount;
  public static int poolSize;
  public static int freeIndex;
  public static int pendingAdds;
  public static byte[] indexBuffer;
  public static int indexCount;

  private static void drawMap(Graphics g) {
    if (tileImages == null) {
      return;
    }

    int oldClipWidth = g.getClipWidth();
    int oldClipHeight = g.getClipHeight();
    int viewX = getViewX();
    int viewY = getViewY();

    int startX = viewX >> tileWidthShift;
    int endX = viewX + 320 >> tileWidthShift;
    int startY = viewY / tileHeight;
    int endY = viewY + 240 >> tileHeightShift;

    if (startY < 0) {
      startY = 0;
    }
    if (endY >= mapHeight) {
      endY = mapHeight - 1;
    }
    if (startX < 0) {
      startX = 0;
    }
    if (endX >= mapTileCols) {
      endX = mapTileCols - 1;
    }
    // mapReady forces a full redraw of the visible tiles; after that only the newly exposed
    // columns or rows are drawn into the wrapping buffer, and the cached bounds follow the view.
    if (useBuffer) {
      if (mapReady) {
        cachedLeft = startX;
        cachedRight = endX;
        cachedTop = startY;
        cachedBottom = endY;
        drawTileLayers(backGraphics, cachedLeft, cachedTop,
                       cachedRight, cachedBottom, true, 0, 0);
        mapReady = false;
      } else {
        // only redraw the columns and rows that scrolled into view
        if (startX != cachedLeft || endX != cachedRight) {
          if (endX > cachedRight) {
            drawTileLayers(backGraphics, cachedRight + 1,
                           startY, endX, endY, true, 0, 0);
          } else {
            drawTileLayers(backGraphics, startX, startY,
                           cachedLeft - 1, endY, true, 0, 0);
          }
          cachedLeft = startX;
          cachedRight = endX;
        }
        if (startY != cachedTop || endY != cachedBottom) {
          if (endY > cachedBottom) {
            drawTileLayers(backGraphics, startX, cachedBottom + 1,
                           endX, endY, true, 0, 0);
          } else {
            drawTileLayers(backGraphics, startX, startY,
                           endX, cachedTop - 1, true, 0, 0);
          }
          cachedTop = startY;
          cachedBottom = endY;
        }
      }

      // the back buffer wraps around, so the view may need up to four pieces
      int srcX = viewX % backTileWidth;
      int srcY = viewY % backTileHeight;
      int endx = (viewX + 320) % backTileWidth;
      int endy = (viewY + 240) % backTileHeight;
      if (endx > srcX) {
        if (endy > srcY) {
          drawImageRegion(g, backBuffer, srcX, srcY, 320, 240, 0,
                        0, 0, 0);
        } else {
          drawImageRegion(g, backBuffer, srcX, srcY, 320, 240 - endy,
                        0,
                        0, 0, 0);
          drawImageRegion(g, backBuffer, srcX, 0, 320, endy,
                        0,
                        0, 240 - endy, 0);
        }
      } else {
        if (endy > srcY) {
          drawImageRegion(g, backBuffer, srcX, srcY, 320 - endx, 240,
                        0,
                        0, 0, 0);
          drawImageRegion(g, backBuffer, 0, srcY, endx, 240,
                        0,
                        320 - endx, 0, 0);
        } else {
          drawImageRegion(g, backBuffer, srcX, srcY, 320 - endx,
                        240 - endy, 0,
                        0, 0, 0);
          drawImageRegion(g, backBuffer, srcX, 0, 320 - endx, endy,
                        0,
                        0, 240 - endy, 0);
          drawImageRegion(g, backBuffer, 0, srcY, endx, 240 - endy,
                        0,
                        320 - endx, 0, 0);
          drawImageRegion(g, backBuffer, 0, 0, endx, endy,
                        0,
                        320 - endx, 240 - endy, 0);
        }
      }
    } else {
      drawTileLayers(g, startX, startY, endX, endY, false, viewX, viewY);
    }
    // The clip is reset to the size it had on entry, with its origin at 0,0.
    g.setClip(0, 0, oldClipWidth, oldClipHeight);
  }

  // Each cell holds the tile index + 1 in the low 12 bits and the transform in the high 4 bits.
  private static void drawTileLayers(Graphics g, int left, int top, int right, int bottom,
      boolean buffered, int viewX, int viewY) {
    g.setColor(0);
    if (buffered) {
      for (int row = top; row <= bottom; row++) {
        for (int col = left; col <= right; col++) {
          short cell0 = tileLayers[0][row][col];
          // A cell of 0 gives tile -1 and draws nothing. Example: cell 0x2005 is tile 4 with
          // transform 2; with 8 tileset columns and a shift of 4, the source is (64,0).
          int tile0 = (cell0 & 0xfff) - 1;
          int transform0 = (cell0 & 0xf000) >> 12;
          int destX0 = col % backCols << tileWidthShift;
          int destY0 = row % backRows << tileHeightShift;
          int srcX0 = tile0 % tilesetColumns[0] << tileWidthShift;
          int srcY0 = tile0 / tilesetColumns[0] << tileHeightShift;
          if (tile0 >= 0) {
            drawImageRegion(g, tileImages[0], srcX0, srcY0, tileWidth, tileHeight, transform0, destX0, destY0, 0);
          }
          short cell1 = tileLayers[1][row][col];
          int tile1 = (cell1 & 0xfff) - 1;
          int transform1 = (cell1 & 0xf000) >> 12;
          int destX1 = col % backCols << tileWidthShift;
          int destY1 = row % backRows << tileHeightShift;
          int srcX1 = tile1 % tilesetColumns[1] << tileWidthShift;
          int srcY1 = tile1 / tilesetColumns[1] << tileHeightShift;
          if (tile1 >= 0) {
            drawImageRegion(g, tileImages[1], srcX1, srcY1, tileWidth, tileHeight, transform1, destX1, destY1, 0);
          }
        }
      }
    } else {
      for (int row = top; row <= bottom; row++) {
        for (int col = left; col <= right; col++) {
          short cell0 = tileLayers[0][row][col];
          int tile0 = (cell0 & 0xfff) - 1;
          int transform0 = (cell0 & 0xf000) >> 12;
          int destX0 = col * tileWidth - viewX;
          int destY0 = row * tileHeight - viewY;
          int srcX0 = tile0 % tilesetColumns[0] << tileWidthShift;
          int srcY0 = tile0 / tilesetColumns[0] << tileHeightShift;
          if (tile0 >= 0) {
            drawImageRegion(g, tileImages[0], srcX0, srcY0, tileWidth, tileHeight, transform0, destX0, destY0, 0);
          }
          short cell1 = tileLayers[1][row][col];
          int tile1 = (cell1 & 0xfff) - 1;
          int transform1 = (cell1 & 0xf000) >> 12;
          int destX1 = (col << tileWidthShift) - viewX;
          int destY1 = (row << tileHeightShift) - viewY;
          int srcX1 = tile1 % tilesetColumns[1] << tileWidthShift;
          int srcY1 = tile1 / tilesetColumns[1] << tileHeightShift;
          if (tile1 >= 0) {
            drawImageRegion(g, tileImages[1], srcX1, srcY1, tileWidth, tileHeight, transform1, destX1, destY1, 0);
          }
        }
      }
    }
  }

  // Finds the diamond-shaped cell under a pixel; returns column << 16 | row.
  private static int cellKey(int x, int y) {
    int xp = 0;
    int yp = 0;
    int centerX = ((x / cellWidth) * cellWidth) + (cellWidth / 2);
    int centerY = ((y / cellHeight) * cellHeight) +
        (cellHeight / 2);
    int offsetX = ((x - centerX) * cellHeight) / 2;
    int offsetY = ((y - centerY) * cellWidth) / 2;
    if (Math.abs(offsetX) + Math.abs(offsetY) <=
        (cellWidth * cellHeight) / 4) {
      xp = x / cellWidth;
      yp = (y / cellHeight) * 2;
    } else {
      x = x - (cellWidth / 2);
      y = y - (cellHeight / 2);
      xp = x / cellWidth;
      yp = ((y / cellHeight) * 2) + 1;
    }
    return (xp << 16) | yp;
  }

  private static int tileKey(int x, int y) {
    return x / tileWidth << 16 | y / tileHeight;
  }

  /**
   * In grid mode x and y are tile coordinates; otherwise they are pixels. Layer 2 uses the
   * gridWidth by gridHeight grid, diamond-shaped when isIsometric. Returns the cell value minus 1,
   * and 1 for any point outside the map or grid.
   */
  public static int getTile(int x, int y, int layer, boolean isIsometric, boolean grid) {
	    if (grid) {
	      if (x >= 0 && y >= 0 && x < mapTileCols && y < mapHeight) {
	        return tileLayers[layer][y][x] - 1;
	      }
	      return 1;
	    }
	    // Pixel bounds are inclusive; a point on the far edge still falls through to the tile
	    // range check below.
	    if (x >= 0 && y >= 0 && x <= mapPixelWidth && y <= mapPixelHeight) {
	      if (layer == 2) {
	        int gridId = tileKey(x, y);
	        if (isIsometric) {
	          gridId = cellKey(x, y);
	        }
	        int xp = (gridId & 0xffff0000) >> 16;
	        int yp = gridId & 0xffff;
	        if (xp >= 0 && yp >= 0 && xp < gridWidth && yp < gridHeight) {
	          return tileLayers[layer][yp][xp] - 1;
	        }
	        return 1;
	      }
	      int gridId = tileKey(x, y);
	      int xp = (gridId & 0xffff0000) >> 16;
	      int yp = gridId & 0xffff;
	      if (xp >= 0 && yp >= 0 && xp < mapTileCols && yp < mapHeight) {
	        return tileLayers[layer][yp][xp] - 1;
	      }
	      return 1;
	    }
	    return 1;
	 }

  public static String getString(int idx) {
    // Without a loaded table each call reopens s.bin, skips its leading count and reads idx
    // strings in sequence, so the cost grows with idx. On failure the empty string is returned.
    if (strings != null) {
      return strings[idx];
    }
    String s = "";
    DataInputStream is = new DataInputStream(
        "".getClass().getResourceAsStream("/s.bin"));
    try {
      is.readUnsignedShort();
      for (int i = 0; i < idx; i++) {
        is.readUTF();
      }
      s = is.readUTF();
    } catch (Exception e) {
      logError(e);
    } finally {
      try {
        is.close();
        indexBuffer = null;
      } catch (IOException ignored) {}
    }
    return s;
  }

  private static void loadDataBytes(int idx) {
    DataInputStream is = null;
    try {
      is = openEntryStream("/c.bin", idx);
      int size = entrySize(idx);
      dataBytes = new byte[size];
      is.readFully(dataBytes, 0, size);
    } catch (Exception e) {
      logError(e);
    } finally {
      if (is != null) {
        try {
          is.close();
          indexBuffer = null;
        } catch (IOException ignored) {}
      }
    }
  }

  /**
   * Layout: a byte count and that many bytes, a 2-byte count and that many big-endian shorts, then
   * a 2-byte entry count and the entries. Each entry holds eight shorts at bytes 16..31. Returns
   * the position just after the last entry.
   */
  private static int parseHeader() {
    int pos = 0;
    byteTableCount = readByte(dataBytes, 0);
    pos++;
    byteTable = new byte[byteTableCount];
    for (int i = 0; i < byteTableCount; i++) {
      byteTable[i] = readByte(dataBytes, pos);
      pos++;
    }
    shortTableCount = readBigEndian(dataBytes, pos, 2);
    pos += 2;
    shortTableValues = new short[shortTableCount];
    for (int i = 0; i < shortTableCount; i++) {
      shortTableValues[i] = (short) readBigEndian(dataBytes, pos, 2);
      pos += 2;
    }
    entryCount = readBigEndian(dataBytes, pos, 2);
    pos += 2;
    entryOffsets = new int[entryCount];
    entryPartsA = new short[entryCount * 4];
    entryPartsB = new short[entryCount * 4];
    for (int i = 0; i < entryCount; i++) {
      entryOffsets[i] = pos;
      entryPartsA[i * 4] = (short) readBigEndian(dataBytes, pos + 12 + 3 + 1, 2);
      entryPartsA[i * 4 + 1] = (short) readBigEndian(dataBytes, pos + 14 + 3 + 1, 2);
      entryPartsA[i * 4 + 2] = (short) readBigEndian(dataBytes, pos + 16 + 3 + 1, 2);
      entryPartsA[i * 4 + 3] = (short) readBigEndian(dataBytes, pos + 18 + 3 + 1, 2);
      entryPartsB[i * 4] = (short) readBigEndian(dataBytes, pos + 20 + 3 + 1, 2);
      entryPartsB[i * 4 + 1] = (short) readBigEndian(dataBytes, pos + 22 + 3 + 1, 2);
      entryPartsB[i * 4 + 2] = (short) readBigEndian(dataBytes, pos + 24 + 3 + 1, 2);
      entryPartsB[i * 4 + 3] = (short) readBigEndian(dataBytes, pos + 26 + 3 + 1, 2);
      // each entry starts with its length, excluding a 16 byte header
      pos += 16 + readBigEndian(dataBytes, pos, 2);
    }
    // The first entryCount pool slots count as active from the start.
    activeCount = entryCount;
    return pos;
  }

  private static void freeHeaderData() {
    byteTableCount = 0;
    byteTable = null;
    entryCount = 0;
    shortTableCount = 0;
    shortTableValues = null;
    entryOffsets = null;
    entryPartsA = null;
  }

  private static void clearGroupData() {
    groupCount = 0;
    groupIds = null;
    groupSizes = null;
    groupItems = null;
    groupData = null;
  }

  /**
   * Counts are read as signed bytes, so each must stay within 0..127. Returns the position after
   * the group block, or pos + 1 when there are no groups.
   */
  private static int parseGroupData(int pos) {
    groupCount = readByte(dataBytes, pos);
    if (groupCount == 0) {
      return pos + 1;
    }
    pos++;
    groupIds = new short[groupCount];
    groupSizes = new short[groupCount];
    groupItems = new short[groupCount][];
    groupData = new byte[groupCount][][];
    for (int i = 0; i < groupCount; i++) {
      groupIds[i] = readShort(dataBytes, pos);
      pos += 2;
      byte size = readByte(dataBytes, pos);
      pos++;
      groupSizes[i] = (short) size;
      groupItems[i] = new short[size];
      groupData[i] = new byte[size][];
      for (int j = 0; j < size; j++) {
        groupItems[i][j] = readShort(dataBytes, pos);
        pos += 2;
        byte records = readByte(dataBytes, pos);
        pos++;
        // 10 bytes per record
        groupData[i][j] = new byte[records * 10];
        copyBytes(dataBytes, pos, groupData[i][j]);
        pos += groupData[i][j].length;
      }
    }
    return pos;
  }

  private static void freeAnimationCache() {
    if (animImages != null) {
      for (int i = 0; i < animImages.length; i++) {
        animImages[i] = null;
      }
    }
    animImages = null;

    if (anims != null) {
      for (int i = 0; i < anims.length; i++) {
        if (anims[i] != null) {
          anims[i] = null;
        }
        anims[i] = null;
      }
    }
    anims = null;

    animCount = 0;
    animFlags = null;
  }

  /**
   * The table size is read once from the leading short of a.bin; each entry is then loaded on
   * first use and kept until freeAnimationCache.
   */
  private static AnimationData loadAnim(int idx) {
    DataInputStream is = null;
    if (anims == null) {
      try {
        is = openResource("/a.bin");
        animCount = is.readShort();
        anims = new AnimationData[animCount];
        animFlags = new int[animCount];
      } catch (Exception e) {
        // the table stays unloaded
      } finally {
        if (is != null) {
          try {
            is.close();
            is = null;
            indexBuffer = null;
          } catch (IOException ignored) {}
        }
      }
    }
    try {
      if (anims[idx] == null) {
        if (DebugConfig.debug && !loading) {
          System.err.println("anim should be load in loading: " + idx);
        }
        is = openEntryStream("/a.bin", idx);
        // Each anim entry starts with a 2-byte value that the loader skips.
        is.readUnsignedShort();
        AnimationData anim = new AnimationData();
        anim.load(is);
        anims[idx] = anim;
        animFlags[idx] = anim.flags;
      }
    } catch (Exception e) {
      logError(e);
    } finally {
      if (is != null) {
        try {
          is.close();
          indexBuffer = null;
        } catch (IOException ignored) {}
      }
    }
    return anims[idx];
  }

  /**
   * anims[idx] must already be loaded, as createSprite ensures by calling loadAnim first. Images
   * are shared by id across every anim that lists them.
   */
  private static void loadAnimImages(int idx, boolean buf) {
    if (animImages == null) {
      animImages = new Image[Res.animImagePaths.length];
    }
    AnimationData cur = anims[idx];
    // anims with the low flag bit set keep no images
    if ((cur.flags & 0x1) == 0x0) {
      for (int j = 0; j < cur.imageIds.length; j++) {
        int id = cur.imageIds[j];
        if (animImages[id] == null) {
          if (buf) {
        	  DataInputStream is = null;
        	  try {
        		  is = openEntryStream("/ai.bin", id);
        		  // Each image entry is a 2-byte length followed by that many bytes of encoded
        		  // image data.
        		  int length = is.readUnsignedShort();
        		  byte[] b = new byte[length];
        		  is.readFully(b);
        		  animImages[id] = Image.createImage(b, 0, length);
        	  } catch (Exception e) {
        		  // the image stays unloaded
        	  } finally {
        		  if (is != null) {
        			  try {
        				  is.close();
        				  indexBuffer = null;
        			  } catch (IOException ignored) {}
        		  }
        	  }
          } else {
            try {
              animImages[id] = Image.createImage("/" + Res.animImagePaths[id]);
              Res.animImagePaths[id].endsWith("weapon_01.png");
            } catch (Exception ignored) {
              // A 1x1 placeholder keeps later drawing from meeting a null image.
              animImages[id] = Image.createImage(1, 1);
            }
          }
        }
      }
      // hand the loaded images to every sprite that uses this anim
      for (int i = 0; i < activeCount; i++) {
        if (allSprites[i] != null && allSprites[i].anim != null && allSprites[i].animIndex == idx) {
          allSprites[i].images = new Image[cur.imageIds.length];
          for (int j = 0; j < cur.imageIds.length; j++) {
            allSprites[i].images[j] = animImages[cur.imageIds[j]];
          }
        }
      }
    }
  }

  /**
   * A failed load is cached as a 1x1 placeholder, so it is not retried until freeImageCache.
   */
  private static Image loadImage(int idx) {
    if (imageCache[idx] == null) {
      if (DebugConfig.debug && !loading) {
        System.err.println("Image should be load in loading: " + ImagePaths.files[idx]);
      }
      try {
        imageCache[idx] = Image.createImage(ImagePaths.files[idx]);
      } catch (IOException e) {
        imageCache[idx] = Image.createImage(1, 1);
      }
    }
    return (Image) imageCache[idx];
  }

  private static void freeImageCache() {
    for (int i = 0; i < imageCache.length; i++) {
      imageCache[i] = null;
    }
  }

  private static void freeSprites() {
    visibleCount = 0;
    activeCount = 0;
    if (allSprites != null) {
      for (int i = 0; i < allSprites.length; i++) {
        if (allSprites[i] != null) {
          allSprites[i].free();
          allSprites[i] = null;
        }
      }
    }

    visibleObjects = null;
    allSprites = null;

    if (sprites != null) {
        for (int i = 0; i < sprites.length; i++) {
          if (sprites[i] != null) {
            sprites[i].free();
            sprites[i] = null;
          }
        }
      }

    if (Unit.leader != null) {
      Unit.leader.free();
      Unit.leader = null;
    }
  }

  /**
   * Every slot is prebuilt with index -1 to mark it unused; freeIndex starts past the end because
   * spawning takes slots from the top down.
   */
  private static void addSprites() {
    visibleCount = 0;
    activeCount = 0;
    allSprites = new Unit[poolSize];
    visibleObjects = new Unit[poolSize];
    for (int i = 0; i < poolSize; i++) {
      allSprites[i] = new Unit();
      allSprites[i].index = -1;
    }
    freeIndex = poolSize;
    pendingAdds = 0;
  }

  /**
   * Returns null once active plus pending sprites reach poolSize - 2. Example: with a pool of 50,
   * the 48th request fails. Sprites not added to the root are new objects outside the pool.
   */
  private static Unit createSprite(int idx, int subAnim, boolean addToRoot) {
    loadAnim(idx);
    loadAnimImages(idx, false);
    Unit s;
    if (addToRoot) {
      if (activeCount + pendingAdds >= poolSize - 2) {
        return null;
      }
      // pooled sprites are taken from the end of the pool
      freeIndex--;
      if (allSprites[freeIndex] == null) {
        allSprites[freeIndex] = new Unit();
      }
      s = allSprites[freeIndex].spawn(freeIndex, idx, subAnim);
      s.enter();
      pendingAdds++;
    } else {
      s = new Unit();
      s.spawn(freeIndex, idx, subAnim);
    }
    return s;
  }

  public static Unit spawnObject(int idx, int subAnim) {
    return createSprite(idx, subAnim, true);
  }

  private static void swapObjects(Unit[] objs, int i, int j) {
    Unit temp = objs[j];
    objs[j] = objs[i];
    objs[i] = temp;
  }

  public static Unit getObjectById(int idx) {
      return findObjectById(idx);
  }

  /**
   * Scans every slot, used or not, and returns the first match; it needs allSprites and all of its
   * slots to be non-null.
   */
  public static Unit findObjectById(int idx) {
    for (int i = 0; i < allSprites.length; i++) {
      if (idx == allSprites[i].id) {
        return allSprites[i];
      }
    }
    return null;
  }

  private static void deleteObject(int idx) {
    // Header entries keep their slot: they are freed and put into state 28 rather than removed, so
    // slot numbers below entryCount stay fixed.
    if (idx < entryCount) {
      allSprites[idx].free();
      allSprites[idx].index = idx;
      allSprites[idx].setState(28, true);
    } else {
      for (int i = idx; i < activeCount && idx < activeCount; i++) {
        if (allSprites[i].index > -1) {
          allSprites[i + 1].index--;
          allSprites[i].index = -1;
          allSprites[i].free();
          Unit temp = allSprites[i + 1];
          allSprites[i + 1] = allSprites[i];
          allSprites[i] = temp;
        }
      }
      activeCount--;
    }
  }

  /**
   * Adds the sprite only if its slot is in use, it is not in state 80, and its anim has the low
   * flag bit clear. The caller resets visibleCount before a pass, and capacity is poolSize.
   */
  private static void detectVisibility(int i) {
    Unit spr = allSprites[i];
    if (spr.index > -1) {
      if (!spr.hasState(80)) {
        if (spr.anim != null && (spr.anim.flags & 0x1) == 0) {
          visibleObjects[visibleCount] = spr;
          visibleCount++;
        }
      }
    }
  }

  public static void logError(Exception e) {
    e.printStackTrace();
  }

  /**
   * Getting the class from a String resolves the name from the root of the resources.
   */
  public static final DataInputStream openResource(String name) {
    return new DataInputStream(name.getClass().getResourceAsStream(name));
  }

  // The file starts with an index of 6-byte records: a 4-byte end offset and a 2-byte alias.
  // An end offset of -1 marks an entry without data of its own.
  private static DataInputStream openEntryStream(String name, int idx) throws Exception {
    DataInputStream is = new DataInputStream(name.getClass().getResourceAsStream(name));
    indexCount = is.readUnsignedShort();
    indexBuffer = new byte[indexCount * 6];
    is.readFully(indexBuffer, 0, indexCount * 6);
    short alias = (short) readBigEndian(indexBuffer, idx * 6 + 4, 2);
    int offset;
    // An alias of -1 means the entry uses its own data, starting where the previous entry ends;
    // otherwise it shares the data of the aliased entry. Entries with a -1 end offset are stepped
    // back over until a real end offset is found.
    if (alias == -1) {
      offset = idx > 0 ? readBigEndian(indexBuffer, (idx - 1) * 6, 4) : 0;
      int prev = idx - 1;
      while (offset == -1) {
        offset = readBigEndian(indexBuffer, prev * 6, 4);
        prev--;
      }
    } else {
      offset = alias > 0 ? readBigEndian(indexBuffer, (alias - 1) * 6, 4) : 0;
      int prev = alias - 1;
      while (offset == -1) {
        offset = readBigEndian(indexBuffer, prev * 6, 4);
        prev--;
      }
    }
    is.skip(offset);
    return is;
  }

  /**
   * This reads the index left by the last openEntryStream call, so it must run before the stream
   * is closed, which clears indexBuffer.
   */
  private static int entrySize(int idx) {
    int start = 0;
    if (idx > 0) {
      start = readBigEndian(indexBuffer, (idx - 1) * 6, 4);
    }
    return readBigEndian(indexBuffer, idx * 6, 4) - start;
  }

  /**
   * Unsigned bytes are joined high byte first. Example: {0x01, 0x2C} gives 300, and four 0xFF
   * bytes give -1, which is how empty index entries are recognised.
   */
  public static final int readBigEndian(byte[] bytes, int offset, int length) {
    int value = 0;
    for (int i = 0; i < length; i++) {
      value = value << 8 | bytes[offset + i] & 0xff;
    }
    return value;
  }

  /**
   * The result is signed: {0xFF, 0xFE} gives -2.
   */
  public static short readShort(byte[] bytes, int offset) {
    return (short) ((bytes[offset] << 8) + (bytes[offset + 1] & 0xff));
  }

  public static byte readByte(byte[] bytes, int offset) {
    return bytes[offset];
  }

  /**
   * Copies exactly dest.length bytes, so the caller sizes dest to the record length.
   */
  private static byte[] copyBytes(byte[] src, int offset, byte[] dest) {
    System.arraycopy(src, offset, dest, 0, dest.length);
    return dest;
  }
}
