/*
 * Turns one packed binary record into parallel lookup arrays for image entries, frame parts,
 * per-frame boxes, animation cells and palette-swapped PNG images, then draws from them. Drawing
 * runs from a sequence cell to a frame, and from a frame to its parts. Each part is either a
 * nested frame or one image, and each level adds its own offset and XORs its mirror bits into the
 * caller's. The same arrays also serve as a bitmap font: layoutText splits text into lines and
 * hands each one to drawText through the static clipStart and clipEnd, and drawText uses
 * measureText to align. createMirroredImage flips a PNG's rows in place and rewrites its checksums
 * with adler32 and crc32.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteSheet {

    public int imageIndex; // è il valore che contiene l'indice di immagine da utilizzare quando draw viene invocato (nel caso di utilizzo di più file png)

    /**
     * Signed per-entry drawing offsets, allocated only when flag bit 0x02 is set; drawImagePart
     * reads them when the images come from one PNG per palette.
     */
    byte[] offsetX, offsetY;
    /**
     * Per-entry sizes stored as bytes and always read with & 0xFF, so each lies in 0..255.
     */
    byte[] width, height;
    int entryCount;

    /**
     * partCounts is the number of parts in each frame and partStart the index of its first part,
     * counted in whole parts, so it is shifted left by two to address partInfo.
     */
    byte[] partCounts;
    short[] partStart;
    /**
     * Frame f owns boxes frameStart[f] up to frameStart[f+1] in extraData, which is why this array
     * has one more slot than there are frames.
     */
    short[] frameStart;
    /**
     * Four bytes per box: signed x and y, then unsigned width and height.
     */
    byte[] extraData;
    /**
     * Four shorts per part: the low eight bits of an image or frame index, x, y, and a flag byte.
     * In the flag byte, the 0xC0 bits supply index bits 8 and 9, the 0x10 bit marks a nested frame
     * and the low four bits are mirror bits.
     */
    short[] partInfo;

    /**
     * Per sequence, its cell count and the index of its first cell; cellData has five bytes per
     * cell: low index byte, duration, x, y, and a flag byte whose 0xC0 bits extend the index and
     * whose low four bits are mirror bits.
     */
    byte[] sequenceFrames;
    short[] sequenceStart;
    byte[] cellData;

    /**
     * Allocated with eight rows, of which loadData fills rowCount.
     */
    short[][] rowTable;
    int rowCount;
    short auxValue;
    int flags;

    /**
     * All pixel blocks laid end to end; pixelOffsets[i] is where entry i's block begins.
     */
    byte[] pixelData;
    short[] pixelOffsets;
    /**
     * Indexed by palette, then by variant. With flag bit 0x20000000, slot 0 is the plain sheet and
     * slot 1 its mirror; otherwise drawImagePart looks up entry i at i and its mirror at
     * entryCount + i.
     */
    Image[][] images;

    /**
     * Results of the last measureText; static, so shared by every sheet and overwritten by each
     * measurement.
     */
    static int textWidth, textHeight;
    private int lineGap = 3;
    /**
     * Character range that drawText and measureText work on, where -1 means the start or end of
     * the string; layoutText sets both per line and resets them to -1 afterwards.
     */
    static int clipStart = -1, clipEnd = -1;

    /**
     * lineCount is set by layoutText; firstLine and maxLines choose which lines it draws, with
     * maxLines 0 meaning all lines from firstLine on.
     */
    public static int lineCount, firstLine, maxLines;

    private static final String fontChars = " !\"#$%&\'*+,_./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ()-\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00c1\u00c0\u00c3\u00c8\u00c9\u00ca\u00ce\u00cf\u00cd\u00d3\u00d4\u00d5\u00da\u00d9\u00d1\u00c7\u00d2\u00c2\u00cc\u00a9";

    /**
     * Drops every array reference so the memory can be collected; any draw or query made
     * afterwards dereferences null and throws NullPointerException.
     */
    final void release() {
        images = null;
        pixelData = null;
        pixelOffsets = null;
        for (int i = rowCount - 1; i >= 0; i--) {
            rowTable[i] = null;
        }
        rowTable = null;
        sequenceStart = null;
        sequenceFrames = null;
        cellData = null;
        frameStart = null;
        partStart = null;
        partCounts = null;
        extraData = null;
        partInfo = null;
        height = null;
        width = null;
        offsetY = null;
        offsetX = null;
    }

    /**
     * Parses the record at offset, with multi-byte values little-endian. Sections are read only
     * when their flag bit is set, and they must follow each other in the order checked here:
     * entries, then parts with boxes and frames, then cells and sequences, then the row table with
     * pixel blocks, then PNG palettes. Any exception, such as reading past the end of data, is
     * swallowed, leaving the fields filled up to that point. imageCount sizes each palette's image
     * array.
     */
    final void loadData(byte[] data, int offset, byte imageCount) {
        try {
            System.gc();
            // The two bytes after offset carry nothing read here.
            int pos = offset + 1;
            pos++;
            int tp = 0;

            // flag
            flags = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 24);

            // Each entry takes two bytes, or four when bit 0x02 adds an offset pair first; with
            // flags 0x03 and 3 entries this reads 2 + 3*4 = 14 bytes.
            if ((flags & 0x01) != 0) {
                entryCount = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8);
                if (entryCount > 0) {

                    if ((flags & 02) != 0) {
                        offsetX = new byte[entryCount];
                        offsetY = new byte[entryCount];
                    }
                    width = new byte[entryCount];
                    height = new byte[entryCount];

                    for (int i = 0; i < entryCount; i++) {
                        if ((flags & 02) != 0) {
                            offsetX[i] = data[pos++];
                            offsetY[i] = data[pos++];
                        }
                        width[i] = data[pos++];
                        height[i] = data[pos++];
                    }
                }
            }

            // parti
            if ((flags & 0x100) != 0) {
                int partCount = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8);

                if (partCount > 0) {
                    partInfo = new short[partCount << 2];

                    for (int i = 0; i < partCount; i++) {
                        // Stored as a signed byte; every reader masks it with 0xFF.
                        partInfo[i << 2] = data[pos++];

                        // Bit 0x400 widens part x and y to 16 bits; otherwise each is a signed
                        // single byte.
                        if ((flags & 0x400) != 0) {
                            partInfo[(i << 2) + 1] = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
                            partInfo[(i << 2) + 2] = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
                        } else {
                            partInfo[(i << 2) + 1] = data[pos++];
                            partInfo[(i << 2) + 2] = data[pos++];
                        }

                        partInfo[(i << 2) + 3] = data[pos++];
                    }
                }

                int extraDataCount = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8);
                if (extraDataCount > 0) {
                    // Each counted unit is one four-byte box.
                    extraData = new byte[extraDataCount << 2];
                    System.arraycopy(data, pos, extraData, 0, extraData.length);
                    pos += extraData.length;
                }

                // Frame records are five bytes: part count, a skipped byte, a 16-bit first-part
                // index and a box count. The box counts are summed into frameStart, so counts 2,
                // 0, 3 give {0, 2, 2, 5}.
                int frameCount = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8);

                if (frameCount > 0) {
                    partCounts = new byte[frameCount];
                    partStart = new short[frameCount];
                    short accum = 0;
                    frameStart = new short[frameCount + 1];
                    frameStart[0] = 0;

                    for (int i = 0; i < frameCount; i++) {
                        partCounts[i] = data[pos++];
                        pos++;
                        partStart[i] = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
                        accum += data[pos++];
                        frameStart[i + 1] = accum;
                    }
                }
            }

            if ((flags & 0x10000) != 0) {
                int cellCount = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8);
                if (cellCount > 0) {
                    // Cell records are copied raw, five bytes each.
                    cellData = new byte[cellCount * 5];
                    System.arraycopy(data, pos, cellData, 0, cellData.length);
                    pos += cellData.length;
                }

                // Sequence records are four bytes: cell count, a skipped byte and a 16-bit
                // first-cell index.
                int sequenceCount = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8);
                if (sequenceCount > 0) {
                    sequenceFrames = new byte[sequenceCount];
                    sequenceStart = new short[sequenceCount];

                    for (int i = 0; i < sequenceCount; i++) {
                        sequenceFrames[i] = data[pos++];
                        pos++;
                        sequenceStart[i] = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
                    }
                }
            }

            if ((flags & 0x1000000) != 0) {
                short tableFormat = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));
                rowCount = data[pos++] & 0xFF;
                int rowWidth = data[pos++] & 0xFF;
                rowTable = new short[8][];

                for (int r = 0; r < rowCount; r++) {
                    rowTable[r] = new short[rowWidth];
                    // Only format 0x4444 reads row values; any other format leaves the rows
                    // zero-filled and consumes no bytes for them.
                    if (tableFormat == 0x4444) {
                        for (int c = 0; c < rowWidth; c++) {
                            int val = data[pos++] & 0xFF;
                            val |= (data[pos++] & 0xFF) << 8;
                            rowTable[r][c] = (short) val;
                        }
                    }
                }

                auxValue = (short) ((data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8));

                // Makes two passes over the same blocks. The first, on scanPos, only sums sizes so
                // pixelData can be allocated once; the second copies. Block sizes 10 and 6 give
                // offsets {0, 10} and a 16-byte pixelData.
                if (entryCount > 0) {
                    pixelOffsets = new short[entryCount];
                    int lastOffset = 0;
                    int scanPos = pos;
                    int i;

                    for (i = 0; i < entryCount; i++) {
                        int size = (data[scanPos++] & 0xFF) | ((data[scanPos++] & 0xFF) << 8);
                        pixelOffsets[i] = (short) lastOffset;
                        scanPos += size;
                        lastOffset += size;
                    }

                    pixelData = new byte[lastOffset];

                    for (i = 0; i < entryCount; i++) {
                        int size = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8);
                        System.arraycopy(data, pos, pixelData, pixelOffsets[i], size);
                        pos += size;
                    }
                }
            }


            // A PNG template is followed by a palette count, a colour count, and one RGB record
            // and one alpha record per palette; each palette is patched into the template before
            // an image is made from it.
            if ((flags & 0x20000000) != 0) {
                int pngLen = (data[pos++] & 0xFF) | ((data[pos++] & 0xFF) << 8);
                byte[] pngData = new byte[pngLen];
                System.arraycopy(data, pos, pngData, 0, pngLen);
                pos += pngLen;

                int paletteCount = data[pos++] & 0xFF;

                // With altSpriteFlag only one palette slot is kept, and the loop stops after
                // filling it.
                if (GameCanvas.altSpriteFlag) 
                   {
                   	 images 	= new Image[1][];
                   }
                else
                	 images 	= new Image[paletteCount][];
                	
                int colorCount = data[pos++] & 0xFF;
                // The count is a single byte, so 0 stands for 256.
                if (colorCount == 0) {
                    colorCount = 256;
                }
                
                // ciclo inpalette
                for (int pi = 0; pi < paletteCount; pi++) 
                {
                	// In this mode the single slot images[0] is built from whichever record pos
                	// reaches after any skip.
                	if (GameCanvas.altSpriteFlag) 
                	{
	                	// salta i dati di una palette intera
	                	if(GameCanvas.censored)
	                	{
	                		// When censored, the first palette record is skipped:
	                		// 3*colorCount+4 RGB bytes plus colorCount+4 alpha bytes, which is
	                		// colorCount*4+8. For 16 colours that is 72 bytes.
	                		pos += (colorCount << 2) + 8;
	                	}
               	 	 }
                    
                    images[pi] = new Image[imageCount];
                    byte[] rgbBuf = new byte[colorCount * 3 + 4];
                    System.arraycopy(data, pos, rgbBuf, 0, rgbBuf.length);
                    pos += rgbBuf.length;
                    byte[] alphaBuf = new byte[colorCount + 4];
                    System.arraycopy(data, pos, alphaBuf, 0, alphaBuf.length);
                    pos += alphaBuf.length;
                    // 0x29 is 41: the 8-byte signature, the 25-byte IHDR chunk, and the 8 length
                    // and type bytes of the chunk after it. The RGB bytes therefore land on that
                    // chunk's data, with their extra four bytes on its CRC. The alpha bytes start
                    // 8 bytes further on, past the next chunk's length and type.
                    System.arraycopy(rgbBuf, 0, pngData, 0x29, rgbBuf.length);
                    System.arraycopy(alphaBuf, 0, pngData, 0x29 + rgbBuf.length + 8, alphaBuf.length);
                    // pngData is one buffer reused for every palette, so each palette's bytes
                    // replace the previous ones before this image is made.
                    images[pi][0] = Image.createImage(pngData, 0, pngData.length);
                    if (imageCount > 1) {
                        // createMirroredImage reverses each pixel row of pngData in place; the
                        // second call, whose result is dropped, reverses the rows back so the next
                        // palette starts from unmirrored rows.
                        images[pi][1] = createMirroredImage(pngData);
                        if (paletteCount > pi) {
                            createMirroredImage(pngData);
                        }
                    }
                    if (GameCanvas.altSpriteFlag) {
                        break;
                    }
                }
                // Returning here skips the final collection.
                return;
            }

            System.gc();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Byte 1 of the cell record, read unsigned, so 0..255.
     */
    final int getCellDuration(int sequenceIndex, int cellIndex) {
        return cellData[((sequenceStart[sequenceIndex] + cellIndex) * 5) + 1] & 0xFF;
    }

    final int getSequenceLength(int index) {
        return (sequenceFrames[index]) & 0xFF;
    }

    /**
     * Returns the raw signed partInfo coordinate; drawPart adds it to the draw position, or
     * subtracts it when mirrored.
     */
    final int getPartX(int frameIndex, int partIndex) {
        int i = (partStart[frameIndex] + partIndex) << 2;
        return partInfo[i + 1];
    }

    final int getPartY(int frameIndex, int partIndex) {
        int i = (partStart[frameIndex] + partIndex) << 2;
        return partInfo[i + 2];
    }

    /**
     * Rebuilds the ten-bit entry index: a low byte of 0x05 with flag byte 0x40 gives 0x05 | 0x100
     * = 261.
     */
    final int getPartWidth(int frameIndex, int partIndex) {
        int i = (partStart[frameIndex] + partIndex) << 2;
        int t = ((partInfo[i] & 0xFF) | (((partInfo[i + 3] & 0xFF) & 0xC0) << 2));
        return width[t] & 0xFF;
    }

    final int getPartHeight(int frameIndex, int partIndex) {
        int i = (partStart[frameIndex] + partIndex) << 2;
        int t = ((partInfo[i] & 0xFF) | (((partInfo[i + 3] & 0xFF) & 0xC0) << 2));
        return height[t] & 0xFF;
    }

    /**
     * Moves the anchor by the cell's x and y, added when the matching mirror bit is set and
     * subtracted otherwise. It also XORs the cell's low four flag bits into mirrorMode before
     * asking getFrameBounds.
     */
    final void getCellBounds(int[] outBounds, int sequenceIndex, int cellIndex, int frameOffset, int mirrorMode, int centerX, int centerY) {
        int cellBase = (sequenceStart[sequenceIndex] + cellIndex) * 5;
        int cellValue = cellData[cellBase];
        int combinedCell = (cellValue & 0xFF) | (((cellData[cellBase + 4]) & 0xC0) << 2);
        int adjX, adjY;
        adjX = ((mirrorMode & 1) != 0) ? (centerX + cellData[cellBase + 2]) : (centerX - cellData[cellBase + 2]);
        adjY = ((mirrorMode & 2) != 0) ? (centerY + cellData[cellBase + 3]) : (centerY - cellData[cellBase + 3]);
        getFrameBounds(outBounds, combinedCell, frameOffset, mirrorMode ^ (cellData[cellBase + 4] & 0x0F), adjX, adjY);
    }

    /**
     * Writes left, top, right and bottom into outBounds. When partFrom is not -1, it returns box
     * partFrom of the frame from extraData, or all zeros when the frame has fewer boxes. When
     * partFrom is -1, it unions the boxes of all parts, starting from an empty box at 0,0, so the
     * origin is always inside. Both results are shifted by the anchor and negated: a union from x
     * -3 to 5 with anchorX 10 gives -13 and -5 unmirrored, and -15 and -7 with mirror bit 1.
     */
    final void getFrameBounds(int[] outBounds, int frameIndex, int partFrom, int mirrorMode, int anchorX, int anchorY) {
        if (partFrom != -1) {
            partFrom += frameStart[frameIndex];
            if ((frameStart[frameIndex + 1]) <= partFrom) {
                outBounds[3] = 0;
                outBounds[2] = 0;
                outBounds[1] = 0;
                outBounds[0] = 0;
                return;
            }

            int j = partFrom;
            partFrom = partFrom << 2;
            int x0 = extraData[partFrom++];
            int y0 = extraData[partFrom++];
            int width = extraData[partFrom++] & 0xFF;
            int height = extraData[partFrom] & 0xFF;
            int mx = ((mirrorMode & 1) != 0) ? anchorX + (x0 + width) : (anchorX - x0);
            int my = ((mirrorMode & 2) != 0) ? anchorY + (y0 + height) : (anchorY - y0);
            outBounds[0] = -(mx);
            outBounds[1] = -(my);
            outBounds[2] = outBounds[0] + width;
            outBounds[3] = outBounds[1] + height;
            return;
        }

        int topLeftX, topLeftY, w = 0, h = 0, i;

        topLeftX = topLeftY = 0;
        int count = partCounts[frameIndex] & 0xFF;

        for (i = 0; i < count; i++) {
            // outBounds is reused as scratch for each part, and getPartBounds may recurse back
            // here for nested frames, so the caller's array holds the result only after the loop.
            getPartBounds(outBounds, frameIndex, i);
            // Growing left or up keeps the old right or bottom edge by adding the distance moved
            // to w or h.
            if (outBounds[0] < topLeftX) {
                w = topLeftX + w - outBounds[0];
                topLeftX = outBounds[0];
            }
            if (outBounds[1] < topLeftY) {
                h = topLeftY + h - outBounds[1];
                topLeftY = outBounds[1];
            }
            if (outBounds[2] > topLeftX + w) {
                w = outBounds[2] - topLeftX;
            }
            if (outBounds[3] > topLeftY + h) {
                h = outBounds[3] - topLeftY;
            }
        }

        int dx = ((mirrorMode & 1) != 0) ? anchorX + (topLeftX + w) : anchorX - topLeftX;
        int dy = ((mirrorMode & 2) != 0) ? anchorY + (topLeftY + h) : anchorY - topLeftY;
        outBounds[0] = -(dx);
        outBounds[1] = -(dy);
        outBounds[2] = outBounds[0] + w;
        outBounds[3] = outBounds[1] + h;
    }

    /**
     * A nested-frame part (flag 0x10) reports its whole frame's union box with a zero anchor and
     * no mirroring; an image part reports its x, y and image size.
     */
    final void getPartBounds(int[] outBounds, int frameIndex, int partIndex) {
        int base = (partStart[frameIndex] + partIndex) << 2;
        int type = partInfo[base + 3] & 0xFF;
        int combinedIndex = (partInfo[base] & 0xFF) | ((type & 0xC0) << 2);

        if ((type & 0x10) != 0) {
            getFrameBounds(outBounds, combinedIndex, -1, 0, 0, 0);
        } else {
            outBounds[0] = getPartX(frameIndex, partIndex);
            outBounds[1] = getPartY(frameIndex, partIndex);
            outBounds[2] = outBounds[0] + getPartWidth(frameIndex, partIndex);
            outBounds[3] = outBounds[1] + getPartHeight(frameIndex, partIndex);
        }
    }

    /**
     * Only the entry's size is used; the box always starts at 0,0, and frameFrom has no effect.
     */
    final void getImageBounds(int[] outBounds, int imageIndex, int frameFrom) {
        outBounds[0] = 0;
        outBounds[1] = 0;
        outBounds[2] = (width[imageIndex]) & 0xFF;
        outBounds[3] = (height[imageIndex]) & 0xFF;
    }

    /**
     * The cell's adjusted anchor is both passed as origin and subtracted from the screen position,
     * so the frame is drawn relative to that anchor.
     */
    final void drawCell(Graphics g, int sequenceIndex, int cellIndex, int screenX, int screenY, int mirrorMode, int originX, int originY) {
        int cellBase = (sequenceStart[sequenceIndex] + cellIndex) * 5;
        int combinedCell = (cellData[cellBase] & 0xFF) | (((cellData[cellBase + 4]) & 0xC0) << 2);
        int adjX, adjY;
        adjX = ((mirrorMode & 1) != 0) ? (originX + cellData[cellBase + 2]) : (originX - cellData[cellBase + 2]);
        adjY = ((mirrorMode & 2) != 0) ? (originY + cellData[cellBase + 3]) : (originY - cellData[cellBase + 3]);
        drawFrame(g, combinedCell, screenX - adjX, screenY - adjY, mirrorMode ^ cellData[cellBase + 4] & 0x0F, adjX, adjY);
    }

    /**
     * Parts are drawn in stored order, so later parts paint over earlier ones.
     */
    final void drawFrame(Graphics g, int frameIndex, int drawX, int drawY, int mirrorMode, int originX, int originY) {
        int i;
        int count = partCounts[frameIndex] & 0xFF;
        for (i = 0; i < count; i++) {
            drawPart(g, frameIndex, i, drawX, drawY, mirrorMode, originX, originY);
        }
    }

    /**
     * mirrorMode ^ type & 0x0F groups as mirrorMode ^ (type & 0x0F), because & binds tighter than
     * ^. When mirrored, the part's offset is subtracted, and an image is also shifted left or up
     * by its own size so it covers the span on the other side of the anchor. For example, offset
     * 4, width 10 and drawX 100 place the image at 104 normally and at 86 mirrored.
     */
    final void drawPart(Graphics g, int frameIndex, int partIndex, int drawX, int drawY, int mirrorMode, int originX, int originY) {
        int partBase = (partStart[frameIndex] + partIndex) << 2;
        int type = partInfo[partBase + 3] & 0xFF;
        int combinedIndex = (partInfo[partBase] & 0xFF) | ((type & 0xC0) << 2);
        int adjX, adjY;

        adjX = ((mirrorMode & 1) != 0) ? (drawX - partInfo[partBase + 1]) : (drawX + partInfo[partBase + 1]);
        adjY = ((mirrorMode & 2) != 0) ? (drawY - partInfo[partBase + 2]) : (drawY + partInfo[partBase + 2]);
        if ((type & 0x10) != 0) {
            drawFrame(g, combinedIndex, adjX, adjY, mirrorMode ^ type & 0x0F, originX, originY);
        } else {
            int finalX = adjX;
            int finalY = adjY;
            if ((mirrorMode & 1) != 0) {
                finalX -= width[combinedIndex] & 0xFF;
            }
            if ((mirrorMode & 2) != 0) {
                finalY -= height[combinedIndex] & 0xFF;
            }
            drawImagePart(g, combinedIndex, finalX, finalY, mirrorMode ^ type & 0x0F);
        }
    }

    /**
     * Zero-size entries draw nothing. With flag 0x20000000, the whole sheet is drawn through a
     * clip set to the entry's rectangle, shifted so the entry's offsetX and offsetY land at the
     * clip. The mirrored sheet is flipped horizontally, so its x offset counts from the right
     * edge: sheet width 100, offsetX 20 and width 10 give 70.
     */
    final void drawImagePart(Graphics g, int imageIndex, int destX, int destY, int mirrorMode) {
        int renderW = width[imageIndex] & 0xFF;
        int renderH = height[imageIndex] & 0xFF;
        if (renderW <= 0 || renderH <= 0) {
            return;
        }

        Image img = null;

        if (images != null) {
            if ((flags & 0x20000000) != 0) {
                // this.imageIndex is the palette field set by drawText's braces, not the
                // imageIndex parameter, which picks the entry.
                if ((mirrorMode & 1) != 0) {
                    img = images[this.imageIndex][1];
                } else {
                    img = images[this.imageIndex][0];
                }
                g.setClip(destX, destY, renderW, renderH);
                if (img == null) {
                    System.out.println("single image null...");
                    return;
                }
            } else if (this.imageIndex < images.length && images[this.imageIndex] != null) {
                if ((mirrorMode & 1) != 0 && images[this.imageIndex][entryCount + imageIndex] != null) {
                    img = images[this.imageIndex][entryCount + imageIndex];
                } else {
                    img = images[this.imageIndex][imageIndex];
                }
            }
        }

        if ((flags & 0x20000000) != 0) {
            if ((mirrorMode & 1) == 0) {
                g.drawImage(img, destX - offsetX[imageIndex], destY - offsetY[imageIndex], 0);
            } else {
                g.drawImage(img, destX - (img.getWidth() - offsetX[imageIndex] - renderW), destY - offsetY[imageIndex], 0);
            }
        } else {
            g.drawImage(img, destX, destY, 0);
        }
    }

    /**
     * Maps a character to a glyph part index: letters of either case start at 31 and digits at 14.
     * Anything else takes its position in fontChars, retrying with the code 32 lower when not
     * found. 'A' and 'a' give 31, and '5' gives 19. Callers treat -1 and 0 alike, as a blank of
     * width[1].
     */
    private static int charIndex(char ch) {
        int idx;
        if (ch >= 'A' && ch <= 'Z') {
            idx = ch - 'A' + 31;
        } else if (ch >= 'a' && ch <= 'z') {
            idx = ch - 'a' + 31;
        } else if (ch >= '0' && ch <= '9') {
            idx = ch - '0' + 14;
        } else {
            idx = fontChars.indexOf(ch);
        }
        if (idx == -1) {
            idx = fontChars.indexOf(ch - 32);
        }
        return idx;
    }

    /**
     * Sums glyph widths over the current clip range, skipping braces. A blank adds width[1]; a
     * glyph adds its image's width plus partInfo[1], the x of part 0. textHeight is height[1].
     */
    final void measureText(String text) {
        textWidth = 0;
        textHeight = height[1] & 0xFF;

        int textLen = 0;
        int charCount = 0;
        int count = clipStart >= 0 ? clipStart : 0;
        int endOffset = clipEnd >= 0 ? clipEnd : text.length();

        for (int i = count; i < endOffset; i++) {
            char ch = text.charAt(i);
            if (ch != '{' && ch != '}') {
                if ((charCount = charIndex(ch)) <= 0) {
                    textLen += (width[1] & 0xFF);
                } else {
                    charCount = partInfo[charCount << 2] & 0xFF;
                    textLen += (width[charCount] & 0xFF) + partInfo[1];
                }
            }
        }

        if (textLen > textWidth) {
            textWidth = textLen;
        }
    }

    /**
     * Align bits follow the Graphics anchor values: 8 right, 1 horizontal centre, 32 bottom, 2
     * vertical centre; left and top need no shift. A 40-pixel-wide text centred at x 100 starts at
     * 80.
     */
    final void drawText(Graphics g, String text, int textX, int textY, int align) {
        int i;
        int idx;
        int xOff = 0;
        text = text.toUpperCase();

        if ((align & (1 | 2 | 8 | 32)) != 0) {
            measureText(text);
            if ((align & 8) != 0) {
                textX -= textWidth;
            } else if ((align & 1) != 0) {
                textX -= textWidth >> 1;
            }
            if ((align & 32) != 0) {
                textY -= textHeight;
            } else if ((align & 2) != 0) {
                textY -= textHeight >> 1;
            }
        }

        int count = clipStart >= 0 ? clipStart : 0;
        int endOffset = clipEnd >= 0 ? clipEnd : text.length();
        int xDraw = textX;
        int yDraw = textY;

        for (i = count; i < endOffset; i++) {
            char ch = text.charAt(i);
            // Braces switch the palette used by drawImagePart to 1 and back to 0; the field keeps
            // its value after the call returns.
            if (ch == '{') {
                imageIndex = 1;
            } else if (ch == '}') {
                imageIndex = 0;
            } else {
                if ((idx = charIndex(ch)) <= 0) {
                    xDraw += width[1] & 0xFF;
                } else {
                    // Glyphs are parts of frame 0, drawn unmirrored at the pen position.
                    drawPart(g, 0, idx, xDraw, yDraw, 0, 0, 0);
                    xOff = partInfo[idx << 2] & 0xFF;
                    xDraw += (width[xOff] & 0xFF) + partInfo[1];
                }
            }
        }
    }

    /**
     * Breaks text into lines, wrapping at 126 pixels, and draws the visible ones, or only counts
     * them when g is null. breaks holds start and end pairs, with room for 150 lines. The pair at
     * breakIndex is tentative and is overwritten at each word end until a word overflows; then
     * breakIndex += 2 keeps it, and that word begins the next line. Returns the y just below the
     * block, or, with bottom alignment, yDraw - textHeight from the last measureText.
     */
    final int layoutText(Graphics g, String text, int startX, int startY, int align) {
        int xDraw = startX;
        int yDraw = startY;
        int totalLength = text.length();
        int[] breaks = new int[300];
        int totalWidth = 0;
        int wordWidth = 0;
        int breakIndex = 0;

        breaks[breakIndex++] = 0;

        for (int i = 0; i < totalLength; i++) {
            char ch = text.charAt(i);
            if (ch == '{' || ch == '}') {
                continue;
            }
            // When the line still fits, '^' ends it, and breakIndex moves past both slots so later
            // words cannot overwrite them.
            if (ch == '^') {
                if ((totalWidth + wordWidth) >= 126) {
                    breakIndex += 2;
                    breaks[breakIndex] = i;
                    breaks[breakIndex + 1] = i + 1;
                    totalWidth = 0 + wordWidth;
                    wordWidth = 0;
                } else {
                    breaks[breakIndex++] = i;
                    breaks[breakIndex++] = i + 1;
                    totalWidth = wordWidth = 0;
                }
                continue;
            }

            int idx;
            int charW;
            if ((idx = charIndex(ch)) <= 0) {
				charW = (width[1] & 0xFF);
            } else {
                idx = partInfo[idx << 2] & 0xFF;
                charW = (width[idx] & 0xFF) + partInfo[1];
            }

            wordWidth += charW;

            // A space ends the line before itself, while a comma, a period or the last character
            // stays on the line.
            if (ch == ' ' || ch == ',' || ch == '.' || i == totalLength - 1) {
                if ((totalWidth + wordWidth) >= 126) {
                    breakIndex += 2;
                    totalWidth = 0;
                }
                breaks[breakIndex] = (ch == ' ') ? i : (i + 1);
                breaks[breakIndex + 1] = i + 1;
                totalWidth += wordWidth;
                wordWidth = 0;
            }
        }

        // Closes the last line at the end of the text; breakIndex becomes even, so lineCount is
        // half of it, and a single line gives breaks {0, length}.
        breaks[breakIndex++] = totalLength;
        lineCount = breakIndex >> 1;

        // With height[1] of 8, lineHeight is 11, and bottom alignment of three lines lifts the
        // first by 22.
        int lineHeight = lineGap + (height[1] & 0xFF);

        if ((align & 32) != 0) {
            yDraw -= lineHeight * (lineCount - 1);
        } else if ((align & 2) != 0) {
            yDraw -= (lineHeight * (lineCount - 1)) >> 1;
        }

        // Draws lines firstLine up to firstLine + maxLines, capped at lineCount; each line gets
        // its own clip range, and drawText applies the same align to it.
        if (g != null) {
            int endLine = lineCount;
            if (maxLines > 0) {
                endLine = firstLine + maxLines;
            }
            if (endLine > lineCount) {
                endLine = lineCount;
            }
            for (int i = firstLine; i < endLine; i++) {
                clipStart = breaks[i << 1];
                clipEnd = breaks[(i << 1) + 1];
                drawText(g, text, xDraw, yDraw + lineHeight * (i - firstLine), align);
            }
        }

        // Resetting both clips restores whole-string behaviour for later drawText and measureText
        // calls.
        clipStart = clipEnd = -1;
        if ((align & 32) != 0) {
            return yDraw - textHeight;
        }
        return yDraw + (lineHeight * lineCount);
    }

    static int[] crcTable = null;

    /**
     * Standard reflected CRC-32 with the table built on first use. Passing a previous result as
     * crc continues a running checksum, while 0 starts a new one. Masking after the XOR means the
     * byte's sign extension has no effect on the index.
     */
    static final int crc32(byte[] bytes, int off, int len, int crc) {
        if (crcTable == null) {
            initCrcTable();
        }

        crc = ~crc;
        while (len-- != 0) {
            crc = crcTable[(crc ^ (bytes[off++])) & 0xFF] ^ (crc >>> 8);
        }

        return ~crc;
    }

    /**
     * Adler-32: s1 sums the bytes and s2 sums the running s1, both modulo 65521, starting from 1
     * for new data. One byte 0x01 from 1 gives s1 2 and s2 2, so the result is 0x00020002.
     */
    static final long adler32(long adler, byte[] buf, int index, int len) {
        long s1 = adler & 0xFFFF;
        long s2 = (adler >> 16) & 0xFFFF;

        while (len-- > 0) {
            s1 = s1 + (buf[index++] & 0xFF);
            s2 = s2 + s1;
            s1 = s1 % 65521;
            s2 = s2 % 65521;
        }

        return (s2 << 16) | s1;
    }

    /**
     * Returns true only when it built the table; each entry is its index run through eight shift
     * steps with the 0xEDB88320 polynomial.
     */
    static final boolean initCrcTable() {
        if (crcTable != null) {
            return false;
        }

        crcTable = new int[256];
        for (int i = 0; i < 256; i++) {
            int c = i;

            for (int k = 8; --k >= 0;) {
                if ((c & 1) == 1) {
                    c = 0xedb88320 ^ (c >>> 1);
                } else {
                    c = c >>> 1;
                }
            }
            crcTable[i] = c;
        }

        return true;
    }

    /**
     * Mirrors a PNG horizontally by editing data in place. It assumes the first IDAT holds one
     * stored deflate block of rows, each a filter byte followed by one byte per pixel. Width and
     * height are read from IHDR at bytes 16 and 20, right after the 8-byte signature and the
     * chunk's length and type. Returns null, after printing the trace, when the result cannot be
     * decoded.
     */
    static final Image createMirroredImage(byte[] data) {
        int pos;
        int idatStart;
        int idatPos;
        int w;
        int h;

        pos = 0;

        pos += 8; //magic
        // IHDR width and height
        w = readInt(data, 16);
        h = readInt(data, 20);

        // Each chunk spans 4 length bytes, 4 type bytes, its data and a 4-byte CRC, so pos moves
        // by length + 12; the walk relies on an IDAT being present.
        while (data[pos + 4] != 'I' || data[pos + 5] != 'D'
                || data[pos + 6] != 'A' || data[pos + 7] != 'T') {
            int len = readInt(data, pos);
            pos += 4;
            pos += (4 + len + 4);
        }

        // The chunk CRC covers the type and data, so it starts at "IDAT", not at the length.
        idatStart = pos + 4;
        pos += 4; //skip over this length
        pos += 4; //skip over "IDAT"

        // Skips the two zlib header bytes and the stored block's header byte, then its four length
        // bytes.
        pos += 3; //skip over the compression headers
        pos += 4;
        idatPos = pos;

        for (int i = 0; i < h; i++) //mirror rows of data
        {
            pos++;
            // Swaps pixel j with pixel w-1-j; with w 5, pairs 0-4 and 1-3 swap and pixel 2 stays.
            for (int j = 0; j < w / 2; j++) {
                byte temp = data[j + pos];
                data[j + pos] = data[w - j - 1 + pos];
                data[w - j - 1 + pos] = temp;
            }
            pos += w;
        }
        // The Adler-32 also covers the filter bytes, (w+1)*h bytes in all, and is written
        // big-endian right after the rows, as zlib requires.
        long adler = adler32(1, data, idatPos, (w + 1) * h);

        data[pos++] = (byte) (adler >> 24 & 0xff);
        data[pos++] = (byte) (adler >> 16 & 0xff);
        data[pos++] = (byte) (adler >> 8 & 0xff);
        data[pos++] = (byte) (adler >> 0 & 0xff);

        // The chunk CRC follows the Adler bytes, so the rows must end exactly where the IDAT data
        // ends.
        int crc = crc32(data, idatStart, pos - idatStart, 0);
        data[pos++] = (byte) (crc >> 24 & 0xff);
        data[pos++] = (byte) (crc >> 16 & 0xff);
        data[pos++] = (byte) (crc >> 8 & 0xff);
        data[pos] = (byte) (crc >> 0 & 0xff);

        Image img = null;

        try {
            img = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return img;
    }

    /**
     * Big-endian, as PNG stores its integers.
     */
    static final int readInt(byte[] data, int pos) {
        return (data[pos + 0] & 0xff) << 24
                | (data[pos + 1] & 0xff) << 16
                | (data[pos + 2] & 0xff) << 8
                | (data[pos + 3] & 0xff) << 0;
    }
}
