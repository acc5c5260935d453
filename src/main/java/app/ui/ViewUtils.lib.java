// Library-only parts of app.ui.ViewUtils (zxing QRCodeWriter/Encoder/MatrixUtil/MaskUtil internals inlined in encodeQrBitmap(), now one QRCodeWriter().encode call),
// moved out of the build: the real zxing core jar holds this code. Lines kept verbatim from the first commit.

// first-commit lines 44-52: imports used only by the inlined zxing encoder
import app.barcode.BarcodeException;
import app.barcode.EncodeHint;
import app.bits.BitBuffer;
import app.bits.BitGrid;
import app.bits.ByteGrid;
import app.bits.CharsetEci;
import app.bits.CharsetSupport;
import app.bits.EncoderSet;
import app.blocks.EcBlock;

// first-commit lines 70-71: imports used only by the inlined zxing encoder
import app.galois.GaloisField;
import app.galois.GaloisPoly;

// first-commit lines 79-79: imports used only by the inlined zxing encoder
import app.media.codec.EcBlockSet;

// first-commit lines 82-88: imports used only by the inlined zxing encoder
import app.qrencoder.BlockPair;
import app.qrencoder.ModeSegment;
import app.qrencoder.QrEncoding;
import app.qrencoder.QrMatrix;
import app.qrspec.EncodingMode;
import app.qrspec.ErrorLevel;
import app.qrspec.QrVersion;

// first-commit lines 90-90: imports used only by the inlined zxing encoder
import app.segment.SegmentPlan;

// first-commit lines 103-103: imports used only by the inlined zxing encoder
import java.nio.charset.Charset;

// first-commit lines 105-105: imports used only by the inlined zxing encoder
import java.nio.charset.UnsupportedCharsetException;

// first-commit lines 113-113: lombok import used only by the @SneakyThrows below
import lombok.SneakyThrows;

// first-commit lines 1162-1163: encodeQrBitmap's @SneakyThrows and signature (now declares throws WriterException; both callers catch Exception)
    @SneakyThrows
    public static Bitmap encodeQrBitmap(int size, String contents) {

// first-commit lines 1167-1775: the hint map under its inlined names, then QRCodeWriter.encode: Encoder.encode (mode choice, segments, ECC blocks, version), MatrixUtil.buildMatrix, MaskUtil penalties and QRCodeWriter.renderResult
        EnumMap hints = new EnumMap(EncodeHint.class);
        EncodeHint charsetHintKey = EncodeHint.CHARACTER_SET;
        hints.put(charsetHintKey, "UTF-8");
        EncodeHint errorCorrectionHintKey = EncodeHint.ERROR_CORRECTION;
        hints.put(errorCorrectionHintKey, ErrorLevel.M);
        EncodeHint marginHintKey = EncodeHint.MARGIN;
        hints.put(marginHintKey, 2);

        String input = contents;
        if (input.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        }

        int width = size;
        int height = size;
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException(
                    "Requested dimensions are too small: " + width + "x" + height);
        }

        ErrorLevel errorCorrectionLevel = ErrorLevel.L;
        if (hints.containsKey(errorCorrectionHintKey)) {
            errorCorrectionLevel = ErrorLevel.valueOf(hints.get(errorCorrectionHintKey).toString());
        }

        int effectiveQuietZone;
        if (hints.containsKey(marginHintKey)) {
            effectiveQuietZone = Integer.parseInt(hints.get(marginHintKey).toString());
        } else {
            effectiveQuietZone = 4;
        }

        int[] alphaCharMap = QrEncoding.alphanumericTable;
        EncodeHint gs1HintKey = EncodeHint.GS1_FORMAT;
        boolean forceGs1Format = hints.containsKey(gs1HintKey) && Boolean.parseBoolean(hints.get(gs1HintKey).toString());
        EncodeHint compactHintKey = EncodeHint.QR_COMPACT;
        boolean useQRCompact = hints.containsKey(compactHintKey) && Boolean.parseBoolean(hints.get(compactHintKey).toString());

        boolean hasCharsetHint = hints.containsKey(charsetHintKey);
        Charset defaultCharset = QrEncoding.defaultCharset;
        Charset charset;
        if (hasCharsetHint) {
            try {
                charset = Charset.forName(hints.get(charsetHintKey).toString());
            } catch (UnsupportedCharsetException ignored) {
                charset = defaultCharset;
            }
        } else {
            charset = defaultCharset;
        }

        EncodingMode byteMode = EncodingMode.BYTE;
        BitBuffer dataBits;
        QrVersion version;
        // Three segment plans are built for three versions, and the one with the fewest bits that
        // also fits its own version wins. If none fits, a BarcodeException is thrown.
        if (useQRCompact) {
            // Pick the smallest of the three segment plans that fits its version.
            Charset actualCharset = charset.equals(defaultCharset) ? null : charset;
            OverlayHolder encoder = new OverlayHolder(input, actualCharset, forceGs1Format, errorCorrectionLevel);
            QrVersion[] versions = new QrVersion[] {
                    OverlayHolder.versionAt(1), OverlayHolder.versionAt(2), OverlayHolder.versionAt(3)
            };
            SegmentPlan[] candidates = new SegmentPlan[] { encoder.plan(versions[0]), encoder.plan(versions[1]), encoder.plan(versions[2])};
            int bestV = -1;
            int minSize = Integer.MAX_VALUE;
            for (int index = 0; index < 3; index++) {
                SegmentPlan candidate = candidates[index];
                int candidateBits = candidate.bitSize((QrVersion) candidate.version);
                if (QrEncoding.fits(candidateBits, versions[index], (ErrorLevel) encoder.third) && candidateBits < minSize) {
                    bestV = index;
                    minSize = candidateBits;
                }
            }
            if (bestV < 0) throw new BarcodeException("Data too big for any version");
            SegmentPlan bestCandidate = candidates[bestV];
            dataBits = new BitBuffer();
            for (ModeSegment segment : (ArrayList<ModeSegment>) bestCandidate.segments) {
                EncodingMode segmentMode = segment.mode;
                // Each segment writes its 4-bit mode, then a count only when its length is above
                // 0. An ECI segment writes only the 8-bit charset value and no data.
                dataBits.appendBits(segmentMode.bits, 4);
                int segmentLength = segment.length;
                SegmentPlan owner = segment.owner;
                if (segmentLength > 0) {
                    dataBits.appendBits(segment.countIndicator(), segmentMode.countBits((QrVersion) owner.version));
                }
                int charsetIndex = segment.charsetIndex;
                if (segmentMode == EncodingMode.ECI) {
                    Charset segmentCharset = ((EncoderSet) ((OverlayHolder) owner.encoder).second).encoders[charsetIndex].charset();
                    dataBits.appendBits(((CharsetEci) CharsetEci.byName.get(segmentCharset.name())).values[0], 8);
                    continue;
                }
                if (segmentLength > 0) {
                    String text = (String) ((OverlayHolder) owner.encoder).first;
                    int start = segment.start;
                    QrEncoding.appendData(text.substring(start, segmentLength + start), segmentMode, dataBits,
                            ((EncoderSet) ((OverlayHolder) owner.encoder).second).encoders[charsetIndex].charset());
                }
            }
            version = (QrVersion) bestCandidate.version;
        } else {
            Charset kanjiCharset = CharsetSupport.kanjiCharset;
            EncodingMode mode;
            if (kanjiCharset == null || !kanjiCharset.equals(charset) || !QrEncoding.isKanjiOnly(input)) {
                boolean hasNumeric = false;
                boolean hasAlphanumeric = false;
                int index = 0;
                // Digits count as numeric. A char below '`' whose alphanumeric table entry is not
                // -1 counts as alphanumeric. The first other char, including any lower-case
                // letter, stops the scan and forces byte mode, so "12345" is numeric.
                for (; index < input.length(); index++) {
                    char ch = input.charAt(index);
                    if (ch >= '0' && ch <= '9') {
                        hasNumeric = true;
                    } else if ((ch < '`' ? alphaCharMap[ch] : -1) != -1) {
                        hasAlphanumeric = true;
                    } else {
                        break;
                    }
                }
                if (index < input.length()) {
                    mode = byteMode;
                } else if (hasAlphanumeric) {
                    mode = EncodingMode.ALPHANUMERIC;
                } else if (hasNumeric) {
                    mode = EncodingMode.NUMERIC;
                } else {
                    mode = byteMode;
                }
            } else {
                mode = EncodingMode.KANJI;
            }

            BitBuffer headerBits = new BitBuffer();
            // Byte mode with a charset hint prepends the ECI mode indicator 7 and the charset's
            // 8-bit ECI value, if a mapping exists. GS1 adds indicator 5 before the data mode
            // indicator.
            if (mode == byteMode && hasCharsetHint) {
                CharsetEci eci = (CharsetEci) CharsetEci.byName.get(charset.name());
                if (eci != null) {
                    headerBits.appendBits(7, 4);
                    headerBits.appendBits(eci.values[0], 8);
                }
            }
            if (forceGs1Format) {
                headerBits.appendBits(5, 4);
            }
            headerBits.appendBits(mode.bits, 4);

            BitBuffer dataBitsInternal = new BitBuffer();
            QrEncoding.appendData(input, mode, dataBitsInternal, charset);
            EncodeHint versionHintKey = EncodeHint.QR_VERSION;
            // Only encodeQrBitmap's own three hints are ever present (character set, error
            // correction and margin). So the non-compact branch, this automatic version search and
            // the mask penalty search are the paths that run.
            if (!hints.containsKey(versionHintKey)) {
                // Estimate with version 1, then search again with the count bits of the first fitting version.
                QrVersion firstVersion = QrVersion.forNumber(1);
                int provisionalBits = headerBits.size + mode.countBits(firstVersion) + dataBitsInternal.size;
                int number = 1;
                search:
                while (true) {
                    if (number > 40) {
                        throw new BarcodeException("Data too big");
                    }
                    QrVersion provisionalVersion = QrVersion.forNumber(number);
                    if (QrEncoding.fits(provisionalBits, provisionalVersion, errorCorrectionLevel)) {
                        int count = headerBits.size + mode.countBits(provisionalVersion) + dataBitsInternal.size;
                        for (int candidateNumber = 1; candidateNumber <= 40; candidateNumber++) {
                            version = QrVersion.forNumber(candidateNumber);
                            if (QrEncoding.fits(count, version, errorCorrectionLevel)) {
                                break search;
                            }
                        }
                        throw new BarcodeException("Data too big");
                    }
                    number++;
                }
            } else {
                version = QrVersion.forNumber(Integer.parseInt(hints.get(versionHintKey).toString()));
                int count = headerBits.size
                        + mode.countBits(version)
                        + dataBitsInternal.size;
                if (!QrEncoding.fits(count, version, errorCorrectionLevel)) {
                    throw new BarcodeException("Data too big for requested version");
                }
            }
            dataBits = new BitBuffer();
            int headerSize = headerBits.size;
            dataBits.ensureCapacity(headerSize);
            for (int b = 0; b < headerSize; b++) {
                dataBits.appendBit(headerBits.get(b));
            }

            int numLetters =
                    mode == byteMode
                            ? dataBitsInternal.sizeInBytes()
                            : input.length();
            int numBits = mode.countBits(version);
            // The character count must fit in the mode's count field of the chosen version. For
            // example, 8 count bits allow at most 255, so 256 throws.
            int numLettersLimit = 1 << numBits;
            if (numLetters >= numLettersLimit) {
                throw new BarcodeException(numLetters + " is bigger than " + (numLettersLimit - 1));
            }

            dataBits.appendBits(numLetters, numBits);
            int dataSize = dataBitsInternal.size;
            dataBits.ensureCapacity(dataBits.size + dataSize);
            for (int b = 0; b < dataSize; b++) {
                dataBits.appendBit(dataBitsInternal.get(b));
            }
        }

        // EC bytes are the number of blocks times ecPerBlock, and data capacity is what remains of
        // the version's codewords. For example, version 1 at level M has 26 codewords and 10 EC
        // bytes, leaving 16 data bytes, which is 128 bits.
        EcBlockSet versionEcInfo = version.ecBlocks[errorCorrectionLevel.ordinal()];
        int totalEcBlocks = 0;
        for (EcBlock ecBlock : (EcBlock[]) versionEcInfo.blocks) {
            totalEcBlocks += ecBlock.count;
        }
        int totalEcBytes = totalEcBlocks * versionEcInfo.ecPerBlock;
        int totalCodewords = version.totalCodewords;
        int totalDataBytes = totalCodewords - totalEcBytes;
        int capacityBits = totalDataBytes * 8;

        if (dataBits.size > capacityBits) {
            throw new BarcodeException("data bits cannot fit in the QR Code" + dataBits.size + " > " + capacityBits);
        }

        // Terminator, byte alignment and the alternating pad bytes.
        for (int i = 0; i < 4 && dataBits.size < capacityBits; i++) {
            dataBits.appendBit(false);
        }

        int numBitsBlock = dataBits.size & 7;
        if (numBitsBlock > 0) {
            for (int i = numBitsBlock; i < 8; i++) {
                dataBits.appendBit(false);
            }
        }

        int numPaddingBytes = totalDataBytes - dataBits.sizeInBytes();
        for (int i = 0; i < numPaddingBytes; i++) {
            dataBits.appendBits((i & 1) == 0 ? 0xEC : 0x11, 8);
        }

        if (dataBits.size != capacityBits) {
            throw new BarcodeException("Bits size does not equal capacity");
        }

        int numRSBlocks = 0;
        for (EcBlock ecBlock : (EcBlock[]) versionEcInfo.blocks) {
            numRSBlocks += ecBlock.count;
        }

        if (dataBits.sizeInBytes() != totalDataBytes) {
            throw new BarcodeException("Number of bits and data bytes does not match");
        }

        List blocks = new ArrayList(numRSBlocks);
        int numDataBytesInBlock = 0;
        int maxNumEcBytes = 0;
        int maxNumDataBytes = 0;
        for (int r = 0; r < numRSBlocks; r++) {
            int[] numDataBytesInBlockR = new int[1];
            int[] numEcBytesInBlockR = new int[1];
            if (r >= numRSBlocks) throw new BarcodeException("Block ID too large");
            // Codewords are split into short blocks followed by blocks one data byte longer, and
            // every block has the same EC length. For example, 134 codewords, 62 data bytes and 4
            // blocks give 2 short blocks (15 data + 18 EC) and 2 long blocks (16 data + 18 EC),
            // and 2×33 + 2×34 = 134.
            int numLongBlocks = totalCodewords % numRSBlocks;
            int numShortBlocks = numRSBlocks - numLongBlocks;
            int shortBlockBytes = totalCodewords / numRSBlocks;
            int shortDataBytes = totalDataBytes / numRSBlocks;
            int longDataBytes = shortDataBytes + 1;
            int shortEcBytes = shortBlockBytes - shortDataBytes;
            int longEcBytes = shortBlockBytes + 1 - longDataBytes;
            if (shortEcBytes != longEcBytes) throw new BarcodeException("EC bytes mismatch");
            if (numRSBlocks != numShortBlocks + numLongBlocks) {
                throw new BarcodeException("RS blocks mismatch");
            }
            if (totalCodewords != ((longDataBytes + longEcBytes) * numLongBlocks) +
                    ((shortDataBytes + shortEcBytes) * numShortBlocks)) {
                throw new BarcodeException("Total bytes mismatch");
            }
            if (r < numShortBlocks) {
                numDataBytesInBlockR[0] = shortDataBytes;
                numEcBytesInBlockR[0] = shortEcBytes;
            } else {
                numDataBytesInBlockR[0] = longDataBytes;
                numEcBytesInBlockR[0] = longEcBytes;
            }

            int dataLenInBlock = numDataBytesInBlockR[0];
            byte[] dataBytesInBlock = new byte[dataLenInBlock];
            // Block bytes are taken from dataBits in order, so short blocks always consume their
            // bits before long blocks.
            int bitIndex = numDataBytesInBlock * 8;
            for (int i2 = 0; i2 < dataLenInBlock; i2++) {
                int byteValue = 0;
                for (int bit = 0; bit < 8; bit++) {
                    if (dataBits.get(bitIndex)) {
                        byteValue |= 1 << 7 - bit;
                    }
                    bitIndex++;
                }
                dataBytesInBlock[i2] = (byte) byteValue;
            }

            int ecLenInBlock = numEcBytesInBlockR[0];
            int totalLenInBlock = dataLenInBlock + ecLenInBlock;
            int[] toEncodeInt = new int[totalLenInBlock];
            for (int i2 = 0; i2 < dataLenInBlock; i2++) {
                toEncodeInt[i2] = dataBytesInBlock[i2] & 0xFF;
            }

            // Reed-Solomon: divide the shifted data polynomial by the generator polynomial.
            GaloisField rsField = GaloisField.qrField;
            // Entry d of rSPolys is the degree-d generator, built by multiplying the previous
            // entry by (x + α^(d-1+generatorBase)). Entry 0 is the constant 1, so degree 18 needs
            // 18 multiplications.
            List rSPolys = new ArrayList();
            rSPolys.add(new GaloisPoly(rsField, new int[] { 1 }));
            if (ecLenInBlock == 0) {
                throw new IllegalArgumentException("No error correction bytes");
            }
            int dataBytesLenInBlock = totalLenInBlock - ecLenInBlock;
            if (dataBytesLenInBlock <= 0) {
                throw new IllegalArgumentException("No data bytes provided");
            }
            if (ecLenInBlock >= rSPolys.size()) {
                GaloisPoly lastPoly = (GaloisPoly) Strings.fromEnd(rSPolys, 1);
                for (int degree = rSPolys.size(); degree <= ecLenInBlock; degree++) {
                    int[] factor = new int[2];
                    factor[0] = 1;
                    factor[1] = rsField.expTable[degree - 1 + rsField.generatorBase];
                    lastPoly = lastPoly.multiply(new GaloisPoly(rsField, factor));
                    rSPolys.add(lastPoly);
                }
            }
            GaloisPoly rsPoly = (GaloisPoly) rSPolys.get(ecLenInBlock);

            int[] dataBytesInt = new int[dataBytesLenInBlock];
            System.arraycopy(toEncodeInt, 0, dataBytesInt, 0, dataBytesLenInBlock);
            if (dataBytesLenInBlock == 0) {
                throw new IllegalArgumentException();
            }
            // Leading zero coefficients are dropped so the dividend's degree is correct. An
            // all-zero block becomes the single coefficient 0.
            if (dataBytesLenInBlock > 1 && dataBytesInt[0] == 0) {
                int firstNonZero = 1;
                while (firstNonZero < dataBytesLenInBlock && dataBytesInt[firstNonZero] == 0) {
                    firstNonZero++;
                }
                if (firstNonZero == dataBytesLenInBlock) {
                    dataBytesInt = new int[] { 0 };
                } else {
                    int[] trimmed = new int[dataBytesLenInBlock - firstNonZero];
                    System.arraycopy(dataBytesInt, firstNonZero, trimmed, 0, trimmed.length);
                    dataBytesInt = trimmed;
                }
            }
            if (ecLenInBlock < 0) throw new IllegalArgumentException();
            int coefficientCount = dataBytesInt.length;
            // The data polynomial is multiplied by x^ecLen by appending ecLen zero coefficients.
            // The remainder after dividing by the generator gives the EC bytes.
            int[] shifted = new int[coefficientCount + ecLenInBlock];
            for (int k = 0; k < coefficientCount; k++) {
                shifted[k] = rsField.multiply(dataBytesInt[k], 1);
            }
            GaloisPoly remainder = new GaloisPoly(rsField, shifted);
            if (!rsField.equals(rsPoly.field)) {
                throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
            }
            if (rsPoly.isZero()) throw new IllegalArgumentException("Divide by 0");
            int inverseDenominatorLeadingTerm = rsField.inverse(rsPoly.coefficient(rsPoly.degree()));
            GaloisPoly quotient = rsField.zero;
            while (remainder.degree() >= rsPoly.degree() && !remainder.isZero()) {
                int degreeDifference = remainder.degree() - rsPoly.degree();
                int scale = rsField.multiply(
                        remainder.coefficient(remainder.degree()),
                        inverseDenominatorLeadingTerm);
                GaloisPoly term = rsPoly.multiplyByMonomial(degreeDifference, scale);
                quotient = quotient.addOrSubtract(rsField.monomial(degreeDifference, scale));
                remainder = remainder.addOrSubtract(term);
            }

            int[] remainderCoefficients = remainder.coefficients;
            // A remainder with fewer coefficients than ecLen is left-padded with zeros. For
            // example, 16 coefficients for 18 EC bytes gives two leading zero bytes.
            int numZeroCoeffs = ecLenInBlock - remainderCoefficients.length;
            for (int i2 = 0; i2 < numZeroCoeffs; i2++) {
                toEncodeInt[dataBytesLenInBlock + i2] = 0;
            }
            System.arraycopy(
                    remainderCoefficients,
                    0,
                    toEncodeInt,
                    dataBytesLenInBlock + numZeroCoeffs,
                    remainderCoefficients.length);
            byte[] ecBytes = new byte[ecLenInBlock];
            for (int i2 = 0; i2 < ecLenInBlock; i2++) {
                ecBytes[i2] = (byte) toEncodeInt[dataLenInBlock + i2];
            }
            blocks.add(new BlockPair(dataBytesInBlock, ecBytes));

            maxNumDataBytes = Math.max(maxNumDataBytes, dataLenInBlock);
            maxNumEcBytes = Math.max(maxNumEcBytes, ecLenInBlock);
            numDataBytesInBlock += numDataBytesInBlockR[0];
        }
        if (totalDataBytes != numDataBytesInBlock) {
            throw new BarcodeException("Data bytes does not match offset");
        }

        // Interleave data bytes, then error correction bytes, across all blocks.
        BitBuffer result = new BitBuffer();
        for (int i = 0; i < maxNumDataBytes; i++) {
            for (BlockPair block : (List<BlockPair>) blocks) {
                byte[] dataBytes = block.dataBytes;
                if (i < dataBytes.length) {
                    result.appendBits(dataBytes[i], 8);
                }
            }
        }
        for (int i = 0; i < maxNumEcBytes; i++) {
            for (BlockPair block : (List<BlockPair>) blocks) {
                byte[] ecBytes = block.ecBytes;
                if (i < ecBytes.length) {
                    result.appendBits(ecBytes[i], 8);
                }
            }
        }
        if (totalCodewords != result.sizeInBytes()) {
            throw new BarcodeException(
                    Strings.builder(totalCodewords, "Interleaving error: ", " and ").append(result.sizeInBytes()).append(" differ.").toString());
        }

        // Side length in modules: version 1 is 21 and version 40 is 177.
        int matrixDimension = version.number * 4 + 17;
        ByteGrid matrix = new ByteGrid(matrixDimension, matrixDimension);

        EncodeHint maskHintKey = EncodeHint.QR_MASK_PATTERN;
        int maskPattern;
        if (hints.containsKey(maskHintKey)) {
            maskPattern = Integer.parseInt(hints.get(maskHintKey).toString());
            if (!(maskPattern >= 0 && maskPattern < 8)) {
                maskPattern = -1;
            }
        } else {
            maskPattern = -1;
        }

        int defaultMatrixWidth = matrix.width;
        int defaultMatrixHeight = matrix.height;
        // Each of the 8 masks is built and scored, and the strict comparison keeps the lowest mask
        // number on a tie. The score adds: run penalties in both directions; 3 per 2×2
        // same-coloured square; 40 per 1:1:3:1:1 pattern with four light modules on either side;
        // and a dark-ratio term.
        if (maskPattern == -1) {
            // Choose the mask with the lowest total penalty.
            int minPenaltyScore = Integer.MAX_VALUE;
            maskPattern = -1;
            for (int pattern = 0; pattern < 8; pattern++) {
                QrMatrix.build(result, errorCorrectionLevel, version, pattern, matrix);
                int horizontalPenalty = QrMatrix.runPenalty(matrix, true);
                int penalty = QrMatrix.runPenalty(matrix, false) + horizontalPenalty;
                byte[][] cells = (byte[][]) matrix.cells;

                int sameBlocks = 0;
                for (int y = 0; y < defaultMatrixHeight - 1; y++) {
                    byte[] row = cells[y];
                    for (int x = 0; x < defaultMatrixWidth - 1; x++) {
                        byte value = row[x];
                        if (value == row[x + 1]) {
                            byte[] nextRow = cells[y + 1];
                            if (value == nextRow[x] && value == nextRow[x + 1]) {
                                sameBlocks++;
                            }
                        }
                    }
                }
                penalty = sameBlocks * 3 + penalty;

                int finderPatterns = 0;
                for (int y = 0; y < defaultMatrixHeight; y++) {
                    for (int x = 0; x < defaultMatrixWidth; x++) {
                        byte[] row = cells[y];
                        if (x + 6 < defaultMatrixWidth && (row[x] == 1 && row[x + 1] == 0 && row[x + 2] == 1 && row[x + 3] == 1
                                && row[x + 4] == 1 && row[x + 5] == 0 && row[x + 6] == 1)) {
                            boolean whiteBefore = false;
                            int from = x - 4;
                            if (from >= 0 && row.length >= x) {
                                whiteBefore = true;
                                for (int k = from; k < x; k++) {
                                    if (row[k] == 1) {
                                        whiteBefore = false;
                                        break;
                                    }
                                }
                            }
                            if (whiteBefore) {
                                finderPatterns++;
                            } else {
                                boolean whiteAfter = false;
                                int start = x + 7;
                                int stop = x + 11;
                                if (start >= 0 && row.length >= stop) {
                                    whiteAfter = true;
                                    for (int k = start; k < stop; k++) {
                                        if (row[k] == 1) {
                                            whiteAfter = false;
                                            break;
                                        }
                                    }
                                }
                                if (whiteAfter) {
                                    finderPatterns++;
                                }
                            }
                        }
                        if (y + 6 < defaultMatrixHeight && (cells[y][x] == 1 && cells[y + 1][x] == 0 && cells[y + 2][x] == 1
                                && cells[y + 3][x] == 1
                                && (cells[y + 4][x] == 1 && cells[y + 5][x] == 0 && cells[y + 6][x] == 1))) {
                            boolean whiteAbove = false;
                            int from = y - 4;
                            if (from >= 0 && cells.length >= y) {
                                whiteAbove = true;
                                for (int k = from; k < y; k++) {
                                    if (cells[k][x] == 1) {
                                        whiteAbove = false;
                                        break;
                                    }
                                }
                            }
                            if (!whiteAbove) {
                                boolean whiteBelow = false;
                                int start = y + 7;
                                int stop = y + 11;
                                if (start >= 0 && cells.length >= stop) {
                                    whiteBelow = true;
                                    for (int k = start; k < stop; k++) {
                                        if (cells[k][x] == 1) {
                                            whiteBelow = false;
                                            break;
                                        }
                                    }
                                }
                                if (!whiteBelow) {
                                    continue;
                                }
                            }
                            finderPatterns++;
                        }
                    }
                }
                penalty = finderPatterns * 40 + penalty;

                int darkCells = 0;
                for (int y = 0; y < defaultMatrixHeight; y++) {
                    byte[] row = cells[y];
                    for (int x = 0; x < defaultMatrixWidth; x++) {
                        if (row[x] == 1) {
                            darkCells++;
                        }
                    }
                }
                int totalCells = defaultMatrixHeight * defaultMatrixWidth;
                // Integer division scores the dark ratio in 5% steps worth 10 points each. For
                // example, 250 dark of 441 cells gives |500−441| = 59, 590/441 = 1, for a penalty
                // of 10.
                penalty = Math.abs(darkCells * 2 - totalCells) * 10 / totalCells * 10 + penalty;
                if (penalty < minPenaltyScore) {
                    minPenaltyScore = penalty;
                    maskPattern = pattern;
                }
            }
        }

        QrMatrix.build(result, errorCorrectionLevel, version, maskPattern, matrix);

        // The margin only reduces the scale. The matrix is then centred, so the real border is
        // leftPadding. For example, size 256 and a 29-module matrix give 33 with the margin,
        // multiple 7, and (256−203)/2 = 26 px padding.
        int quietZoneTotal = effectiveQuietZone * 2;
        int qrMatrixWidth = defaultMatrixWidth + quietZoneTotal;
        int qrMatrixHeight = quietZoneTotal + defaultMatrixHeight;
        // The output grid is widened to at least matrix plus margin so that multiple is never 0.
        // Pixels are still read only for size×size.
        int outputWidth = Math.max(width, qrMatrixWidth);
        int outputHeight = Math.max(height, qrMatrixHeight);

        int multiple = Math.min(outputWidth / qrMatrixWidth, outputHeight / qrMatrixHeight);
        int leftPadding = (outputWidth - (defaultMatrixWidth * multiple)) / 2;
        int topPadding = (outputHeight - (defaultMatrixHeight * multiple)) / 2;

        BitGrid output = new BitGrid(outputWidth, outputHeight);

        for (int inputY = 0, outputY = topPadding; inputY < defaultMatrixHeight; inputY++, outputY += multiple) {
            for (int inputX = 0, outputX = leftPadding; inputX < defaultMatrixWidth; inputX++, outputX += multiple) {
                if (matrix.get(inputX, inputY) == 1) {
                    output.setRegion(outputX, outputY, multiple, multiple);
                }
            }
        }

