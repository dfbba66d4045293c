/*
 * Decodes compressed images built from 16x16 macroblocks. Each macroblock is made of 8x8 blocks of
 * Huffman-coded DCT coefficients, and the decoded RGB pixels go to sink one macroblock at a time.
 * The constructor builds fixed Huffman lookup tables, a clamping table and colour tables. After
 * that, setMode plus either setQuality or the header read by decode fill the four dequantization
 * tables. decode walks a stream of many macroblocks, while decodeImage decodes a single macroblock
 * whose layout depends on mode. Both share one two-word bit reader and run decodeCoefficients,
 * idctBlock into blockBuffer, then emitPixels, so one instance must not run two decodes at once.
 */
package unnamed;

import java.awt.image.WritableRaster;

/**
 * 独自 (?) フォーマットの JPEG 拡張版をデコードするクラス
 */
public final class JpegDecoder {


	/**
	 * 出力モード.
	 */
	private int mode = 1;
	
	/**
	 * Four 65536-entry lookup tables indexed by the next 16 stream bits. Each entry packs the code
	 * length in its high 16 bits and the decoded symbol in its low 16 bits, and entries that match
	 * no code stay 0. The arrays are static, so every constructor call rebuilds them for all
	 * instances.
	 */
	private static int[] dcLumaLut;
	private static int[] dcChromaLut;
	private static int[] acLumaLut;
	private static int[] acChromaLut;
	
	/**
	 * Compressed input being read; readWord fetches the four bytes at pos and moves pos forward by
	 * 4.
	 */
	private byte[] data;
	
	private int pos;
	
	/**
	 * Receives every finished macroblock through writePixels and must be assigned before decode or
	 * decodeImage reaches emitPixels, which dereferences it.
	 */
	LayerManager sink;

	/**
	 * Divisors that buildReciprocalQuant applies to dequantization tables 0 to 3. A value of 0 is
	 * replaced by 16, and 16 leaves the level table entries unchanged.
	 */
	private int quality0, quality1, quality2, quality3;
	/**
	 * Level index 0 to 7 that chooses among the intraQuant and interQuant tables; qualityLuma
	 * feeds tables 0 and 1, qualityChroma feeds tables 2 and 3.
	 */
	private int qualityLuma, qualityChroma;
	/**
	 * When 1, tables 1 and 3 also take intra tables; any other value makes them take inter tables.
	 */
	private int intraFlag;
	/**
	 * bitBuffer holds the next 32 unread bits, left-aligned. bitBufferNext holds the following
	 * bitCount bits, also left-aligned. After every skip, bitCount lies between 1 and 32.
	 */
	private int bitBuffer;
	private int bitBufferNext;
	private int bitCount;
	/**
	 * extendTable[n] equals 1 - 2^n and sign-extends an n-bit magnitude whose top bit is clear;
	 * for n = 3 the entry is -7.
	 */
	private int[] extendTable;
	
	
	/**
	 * Clamp table for idctBlock, laid out by initRangeTable so that rangeTable[(384 + s) & 0x3ff]
	 * yields s + 128 limited to 0..255.
	 */
	private int[] rangeTable;
	
	/**
	 * 描画幅
	 */
	int width;
	
	/**
	 * 描画高
	 */
	int height;
	/**
	 * Macroblocks processed so far; decode's loop stops when this reaches the count from the
	 * stream header.
	 */
	private int blockCount;
	/**
	 * Current macroblock column and row, advanced by nextBlock or set from an explicit position in
	 * the stream.
	 */
	private int mcuX, mcuY;
	private int component;

	/**
	 * DC predictors. Each decoded DC difference is added to the previous DC of the same kind, and
	 * the four luma blocks of a macroblock chain through dcPredY in order.
	 */
	private int dcPredY, dcPredCb, dcPredCr;
	

	private int streamFlag = 0;
	/**
	 * Table selectors for Cb and Cr. The value 1 makes decodeCoefficients use the chroma DC table
	 * and the chroma AC table.
	 */
	private int cbDcTable = 1;
	private int crDcTable = 1;
	
	private int restartFlag = 0;
	private int cbAcTable = 1;
	private int crAcTable = 1;
	
	/**
	 * lumaHuffman holds the two DC tables (index 0 luma, 1 chroma) and chromaHuffman the two AC
	 * tables; both exist only while the constructor builds the lookup tables.
	 */
	private HuffmanTable[] lumaHuffman;
	private HuffmanTable[] chromaHuffman;
	
	/**
	 * Four 64-entry dequantization tables in natural row-major order with the IDCT scale products
	 * folded in. Quant 0 uses slots 0 and 1, and quant 2 uses slots 2 and 3.
	 */
	private float[][] dequantTables;
	/**
	 * coefficients holds one 8x8 block in natural order as input to idctBlock.
	 */
	private int[] coefficients;
	/**
	 * Holds up to twelve decoded 8x8 blocks. The four Y blocks sit at 0..255, followed by Cb from
	 * 256 and Cr from 320; in mode 5 there are four Cb blocks at 256 and four Cr blocks at 512.
	 */
	private int[] blockBuffer;
	
	
	
	/**
	 * For each code length 1 to 16 and each code of that length, taken as firstCodes[length] + i,
	 * every 16-bit index whose top length bits equal the code gets length << 16 | symbol. The
	 * symbol counter walks the matching values array in code order. Each code scans all 65536
	 * indexes; for example a 2-bit code 01 fills indexes 0x4000 to 0x7FFF.
	 */
	private void buildLookupTables(){

		int symbol = 0;
		dcLumaLut = new int[65536];
		dcChromaLut = new int[65536];
		acLumaLut = new int[65536];
		acChromaLut = new int[65536];
		
		for (int length = 1; length < 17; length++) {
			
			for (int i = 0; i < lumaHuffman[0].codeCounts[length]; i++) {
				// Mask that keeps the top length bits of a 16-bit index; for length 3 it is
				// 0xE000.
				int mask = (65535 >> (16 - length))<<(16-length);
				for ( int bits2 = 0; bits2 < 65536; bits2++) {
					if ((bits2 & mask) == (lumaHuffman[0].firstCodes[length] + i) << (16 - length)) {
						dcLumaLut[bits2] = length << 16 | HuffmanTable.dcLumaValues[symbol]; 
					}
				}
				symbol++;
			}

		} 

		// symbol restarts at 0 because each table reads its own values array.
		symbol = 0;
		for (int length = 1; length < 17; length++) {

			for (int i = 0; i < lumaHuffman[1].codeCounts[length]; i++) {
				int mask = (65535 >> (16 - length))<<(16-length);
				for (int bits2=0; bits2 < 65536; bits2++) {
					if ((bits2 & mask) == (lumaHuffman[1].firstCodes[length] + i) << (16 - length)) {
						dcChromaLut[bits2] = length << 16 | HuffmanTable.dcChromaValues[symbol]; 
					}
				}
				symbol++;
			}
		}

		symbol = 0; 
		for (int length = 1; length < 17; length++){

			for (int i = 0; i < chromaHuffman[0].codeCounts[length]; i++) {
				int mask = (65535 >> (16 - length))<<(16-length);
				for (int bits2 = 0; bits2 < 65536; bits2++) {
					if ((bits2 & mask) == (chromaHuffman[0].firstCodes[length] + i) << (16 - length)) {
						acLumaLut[bits2] = length << 16 | HuffmanTable.acLumaValues[symbol];
					}
				}
				symbol++;
			}
		}

		symbol = 0;
		for (int length = 1; length < 17; length++) {

			for (int i = 0; i < chromaHuffman[1].codeCounts[length]; i++) {
				int mask = (65535 >> (16 - length))<<(16-length);
				for (int bits2 = 0; bits2 < 65536; bits2++) {
					if ((bits2 & mask) == (chromaHuffman[1].firstCodes[length]+ i) << (16 - length)) {
						acChromaLut[bits2] = length << 16 | HuffmanTable.acChromaValues[symbol];
					}
				}
				symbol++;
			}
		}

	}

	/**
	 * Order matters here. The Huffman tables must be built before buildLookupTables reads them,
	 * and afterwards they are dropped because decoding reads only the static lookup tables.
	 */
	public JpegDecoder() {
		pos = 0;
		streamFlag = 0;
		cbDcTable = 1;
		crDcTable = 1;
		restartFlag = 0;
		cbAcTable = 1;
		crAcTable = 1;
		dcPredCr = 0;
		dcPredCb = 0;
		dcPredY = 0;
		lumaHuffman = new HuffmanTable[2];

		lumaHuffman[0] = new HuffmanTable();
		lumaHuffman[1] = new HuffmanTable();

		chromaHuffman = new HuffmanTable[2];
		chromaHuffman[0] = new HuffmanTable();
		chromaHuffman[1] = new HuffmanTable();



		coefficients = new int[64];
		// 768 entries give room for twelve 8x8 blocks, which is what mode 5 fills.
		blockBuffer = new int[768];


		// Each step adds (1 << k) - (1 << (k + 1)) = -(1 << k). So extendTable[1] = -1, [2] = -3,
		// [3] = -7, up to [16] = -65535.
		extendTable = new int[17];
		int sum = 0;
		extendTable[0] = 0;
		for (short k = 0; k <= 15; k++) {
			sum = ((1<<k) - (1<<(k+1))) + sum;
			extendTable[k + 1] = sum;
		}
		
		// The four slots must exist before setQuality or decode write into them.
		dequantTables = new float[4][];
		this.allocateDequantTables();
		this.initRangeTable();
		

		this.lumaHuffman[0].build(HuffmanTable.dcLumaBits, HuffmanTable.dcLumaValues);
		this.chromaHuffman[0].build(HuffmanTable.acLumaBits,HuffmanTable.acLumaValues);
		this.lumaHuffman[1].build(HuffmanTable.dcChromaBits, HuffmanTable.dcChromaValues);
		this.chromaHuffman[1].build(HuffmanTable.acChromaBits, HuffmanTable.acChromaValues);
		this.buildLookupTables();
		
		// ルックアップテーブル構築後は Huffman テーブルを解放する
		this.chromaHuffman[1] = null;
		this.chromaHuffman[0] = null;
		this.lumaHuffman[1] = null;
		this.lumaHuffman[0] = null;
		this.lumaHuffman = null;
		this.chromaHuffman = null;

		initColorTables();
	}
	
	/**
	 * モードのセット
	 * @param mode_
	 */
	public final void setMode(int mode_) {
		/*同じモードならセットしない*/
		if(this.mode == mode_) return;
		// Resetting cachedQuality forces the next setQuality call to rebuild the tables even for
		// an unchanged quality, since which tables get built depends on mode.
		this.mode = mode_;
		cachedQuality = -1; //qualityを再初期化
	}
	
	/**
	 * Last value passed to setQuality; -1 matches no quality, so the first call always builds the
	 * tables.
	 */
	private int cachedQuality = -1;
	
	/**
	 * Builds dequantization tables 0 and 1 from an integer quality. Modes 1 and 2 go through
	 * initQuantTables with a fixed level, while every other mode scales the base tables using the
	 * usual JPEG quality formula.
	 */
	public final void setQuality(int quality) {
		
		/*同じqualityなら再セットしない*/
		if(quality == cachedQuality) return;
		cachedQuality = quality;
		

		// The divisors are zeroed and then set to 16, so setQuality always works with divisor 16.
		// intraFlag 0 makes table 1 use an inter table.
		this.quality0 = 0;
		this.quality1 = 0;
		this.quality2 = 0;
		this.quality3 = 0;
		this.intraFlag = 0;
		if (this.quality2 == 0) {
			this.quality2 = 16;
			this.quality3 = 16;
		}
		if (this.quality0 == 0) {
			this.quality0 = 16;
			this.quality1 = 16;
		}
		

		 if(mode == 2 || mode == 1){

			            // Qualities of 90 and above become 95. The level is (quality - 25) / 10
			            // clamped to 0..7: quality 75 gives 5, 95 gives 7, and 20 gives 0 because
			            // Java truncates -0.5 to 0.
			            quality = ((quality >= 90) ? 95 : quality);

			            int index = ((quality - 25) / 10);
			            if(index < 0) index = 0;
			            else if (index > 7) index = 7;

			            this.qualityLuma = index;
			            this.qualityChroma = index;

			            // lastQuality now holds the level index, and decode's next comparison of
			            // the masked header word is made against this value.
			            this.lastQuality = this.qualityLuma;
			            this.initQuantTables();

			        }
			        else {  /*これ以外のモードの場合、基準テーブルを品質でスケーリングする*/
			            int mjpegScale;

			            // Quality below 50 gives scale 5000 / quality, otherwise 200 - 2 *
			            // quality; so 75 gives 50 and 25 gives 200. Quality 0 throws
			            // ArithmeticException, and quality above 100 gives a negative scale that
			            // scaleQuantTable clamps to entries of 1.
			            if(quality < 50){
			                mjpegScale = 5000 / quality;
			            }
			            else{
			                mjpegScale = 200 - (quality << 1);
			            }

			            int[] q1 = new int[64];    /*輝度*/
			            int[] q2 = new int[64];    /*クロマ*/

			            JpegDecoder.scaleQuantTable(mjpegScale, baseLumaQuant, q1);
			            JpegDecoder.scaleQuantTable(mjpegScale, baseChromaQuant, q2);

			            int z;

			            // The base tables are stored in zigzag order, so reading
			            // q1[zigzagOrder[z]] puts them in natural row-major order.
			            for(z = 0; z < 64; z++){
			                this.dequantTables[0][z] = q1[zigzagOrder[z]];
			                this.dequantTables[1][z] = q2[zigzagOrder[z]];
			            }

			            z = 0;

			            // Per-frequency factors. Their products aasf[y] * aasf[x] are folded into
			            // each table entry, so idctBlock needs one multiply per coefficient. Only
			            // tables 0 and 1 are set on this path.
			            float[] aasf = { 1.0f, 1.387039845f, 1.306562965f, 1.175875602f,
			                    1.0f, 0.785694958f, 0.541196100f, 0.275899379f };

			            for(int y = 0; y <= 7; y++){
			                for(int x = 0; x <= 7; x++){

			                    this.dequantTables[0][z] *= aasf[y] * aasf[x];
			                    this.dequantTables[1][z] *= aasf[y] * aasf[x];
			                    z++;

			                }
			            }
			        }
	}
	
	/**
	 * 品質をスケーリングした量子化テーブルを生成する
	 * @param scale_ テーブルのスケーリングファクタ
	 * @param in_ 基準量子化テーブル
	 * @param out_ 出力先のテーブル
	 */
	private static void scaleQuantTable(int scale_, int[] in_, int[] out_) {
        int temp;
        for(int i = 0; i < 64; i++){
            // Rounds in_[i] * scale_ / 100 to the nearest integer and clamps it to 1..255; base 16
            // with scale 50 gives (800 + 50) / 100 = 8.
            if( (temp = ((in_[i] * scale_ + 50) / 100)) <= 0) temp = 1;
            if(temp > 255) temp = 255;
            out_[i] = temp;
        }
    }
	
   
    /**
     * The standard JPEG luminance quantization table in zigzag order; baseChromaQuant below is the
     * chrominance table in the same order.
     */
    private static int[] baseLumaQuant = new int[] {
            16, 11, 12, 14, 12, 10, 16, 14, 13, 14, 18, 17, 16, 19, 24, 40, 26, 24, 22, 22, 24, 49,
            35, 37, 29, 40, 58, 51, 61, 60, 57, 51, 56, 55, 64, 72, 92, 78, 64, 68, 87, 69, 55, 56, 80, 109, 81, 87, 95,
            98, 103, 104, 103, 62, 77, 113, 121, 112, 100, 120, 92, 101, 103, 99
    };
    private static int[] baseChromaQuant = new int[] {
            17, 18, 18, 24, 21, 24, 47, 26, 26, 47, 99, 66, 56, 66, 99, 99, 99, 99, 99, 99, 99, 99,
            99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99,
            99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99
    };
	

    /**
     * Consumes bitCount_ bits, which must be 1 to 31 because Java masks shift distances to five
     * bits. If bitBufferNext holds more bits than needed, both words simply shift. Otherwise a new
     * word is appended after the bitCount valid bits, the top bitCount_ bits of that merge move
     * into bitBuffer, and the rest of the new word becomes bitBufferNext. Example: bitCount 5 and
     * bitCount_ 8 take 5 bits from the old word and 3 from the new one, leaving bitCount 29.
     */
    private final void skipBits(int bitCount_) {
        if( (this.bitCount - bitCount_) > 0 ){
            this.bitBuffer = (this.bitBuffer << bitCount_) | (this.bitBufferNext >>> (32 - bitCount_));
            this.bitBufferNext <<= bitCount_;
            this.bitCount -= bitCount_;
        }
        else{
            int temp;
            this.bitBuffer = (this.bitBuffer << bitCount_) |
                    ((this.bitBufferNext | ((temp = this.readWord()) >>> this.bitCount)) >>> (32 - bitCount_));
            this.bitBufferNext = temp << (bitCount_ - this.bitCount);
            this.bitCount = 32 + this.bitCount - bitCount_;
        }
    }
    
    /**
     * Scratch block holding coefficients in zigzag order before decodeCoefficients reorders them
     * into coefficients.
     */
    private int[] block = new int[64];

    /**
     * 64成分からなるブロックの各成分を Huffman 復号し、Zig-zag 格納順序の変換をへて coefficients へ格納する
     * @param dcTableIndex 先頭 (DC) 係数の復号に使うテーブルの選択。0 なら dcLumaLut、それ以外は dcChromaLut
     * @param acTableIndex 残り (AC) 係数の復号に使うテーブルの選択。1 なら acChromaLut、それ以外は acLumaLut
     * @param lastDCPred 前回のブロックの DC 値
     * @return このブロックの DC 値
     */
    private int decodeCoefficients(int dcTableIndex, int acTableIndex, int lastDCPred) {

        // Defaults to the chroma DC table; dcTableIndex 0 switches to the luma one.
        int[] lookUpTable = JpegDecoder.dcChromaLut;
        int bits;
        int temp;
        int run;
        int size;
        int featch;
        int look;
        int loc;
       int code;
       int once;

        // Clearing first means every position skipped by a run or by end-of-block reads as zero.
        for(int i = 63; i >= 0; i--){
           this.block[i] = 0;
        }

        if(dcTableIndex == 0){
            lookUpTable = JpegDecoder.dcLumaLut;
        }

      // The top 16 bits index the lookup table. The entry's high half is the code length to skip,
      // and its low half is the size of the DC difference in bits.
      once = this.bitBuffer >>> 16;
      look = once = lookUpTable[once];
        look = look & 65535;
       featch = 65535;
      loc = (once >> 16) & featch;
         bits = loc;

        this.skipBits(bits);

        code = look;

        // Size 0 means no difference bits follow, so the block's DC equals the predictor and the
        // predictor is returned unchanged.
        if(code == 0){
        	this.block[0] = lastDCPred;
        }
        else {
        	loc = code;
        	run = loc;
        	bits = this.bitBuffer;
        	// Takes the next run bits as an unsigned value and makes it negative when its top bit
        	// is clear; for example size 3 with bits 010 gives 2 + extendTable[3] = -5.
        	bits = bits >>> (32 - run);
        	
            if((bits & (1 << (run - 1))) == 0){
            	bits = bits + this.extendTable[run];
            }

            this.skipBits(run);
            this.block[0] = lastDCPred + bits;
            lastDCPred = this.block[0];
        }
        
        // Any acTableIndex other than 1 falls back to the luma AC table.
        lookUpTable = JpegDecoder.acLumaLut;
        if(acTableIndex == 1){
            lookUpTable = JpegDecoder.acChromaLut;
        }

        // k is the zigzag position. Each AC symbol carries a zero run in its high nibble and a
        // value size in its low nibble.
        for(int k = 1; k <= 63; ){
        	
            bits = this.bitBuffer;
            code = lookUpTable[bits >>> 16];
            
            
            bits = (code >> 16) & 65535;
            code = (code & 65535);

            // Same bit consumption as skipBits, written inline.
            if( (this.bitCount - bits) > 0 ){
                this.bitBuffer = (this.bitBuffer << bits) | (this.bitBufferNext >>> (32 - bits));
                this.bitBufferNext <<= bits;
                this.bitCount -= bits;
            }
            else{
                int temp2;
                this.bitBuffer = (this.bitBuffer << bits) |
                        ((this.bitBufferNext | ((temp2 = this.readWord()) >>> this.bitCount)) >>> (32 - bits));
                this.bitBufferNext = temp2 << (bits - this.bitCount);
                this.bitCount = 32 + this.bitCount - bits;
            }

            // Symbol 0 ends the block, and the remaining positions keep the zeros set above.
            if(code == 0){
                break;
            }

            // 0xF0 skips sixteen zero positions without reading a value; if that passes 63, the
            // loop ends.
            if(code == 0xf0){
                k += 16;
                continue;
            }

            bits = code & 0x0f;
            temp = code >> 4;
            k = k + temp;

            // A run past position 63 ends the block without writing, so block is never indexed
            // beyond 63.
            if(k > 63){
                break;
            }

            size = bits;
            bits = this.bitBuffer;
            // Reads size bits and sign-extends them the same way as the DC difference.
            loc = bits >>> (32 - size);

            if((loc & (1 << (size - 1))) == 0){
            	loc = loc + this.extendTable[size];
            }

            if( (this.bitCount - size) > 0 ){
                this.bitBuffer = (this.bitBuffer << size) | (this.bitBufferNext >>> (32 - size));
                this.bitBufferNext <<= size;
                this.bitCount -= size;
            }
            else{
                int temp2;
                this.bitBuffer = (this.bitBuffer << size) |
                        ((this.bitBufferNext | ((temp2 = this.readWord()) >>> this.bitCount)) >>> (32 - size));
                this.bitBufferNext = temp2 << (size - this.bitCount);
                this.bitCount = 32 + this.bitCount - size;
            }
            this.block[k++] = loc;
            
        }
        // zigzagOrder[k] is the zigzag index of natural position k, so coefficients ends up in
        // row-major order; coefficients[8], at row 1 column 0, comes from block[2].
        for(int k = 0; k <= 63; k++){
        	this.coefficients[k] = this.block[JpegDecoder.zigzagOrder[k]];
        }
        return lastDCPred;

    }

    /**
     * 量子化係数を divisor_ でスケーリングし、1～255 に収めて Zig-zag 位置へ格納する
     * @param in_ 量子化テーブル
     * @param divisor_ 割る値
     * @param out_ 結果を格納する配列
     */
    private static void buildReciprocalQuant(int[] in_, int divisor_, int[] out_) {
        int reciprocal;
        for(int i = 0; i < 64; i++){
            // Computes in_[i] * 16 / divisor_ clamped to 1..255, so divisor 16 keeps the values
            // and 8 doubles them. For example, an entry of 1 with divisor 31 gives 16 / 31 = 0,
            // which is clamped to 1. A divisor of 0 would throw, so callers replace 0 with 16.
            if((reciprocal = ((in_[i] << 4) / divisor_)) <= 0) reciprocal = 1;
            if(reciprocal > 255) reciprocal = 255;
            // initQuantTables reads intOutput[zigzagOrder[n]] into table[n], which undoes this
            // placement, so table[n] ends up derived from in_[n].
            out_[zigzagOrder[i]] = reciprocal;
        }
    }

    /**
     * 品質指定値に応じた量子化テーブルの係数が格納された配列群を初期化する
     */
    private int initQuantTables() {
        int x, y;    // 量子化テーブル配列への添字
        float[] aasf = { 1.0f, 1.387039845f, 1.306562965f, 1.175875602f,
                1.0f, 0.785694958f, 0.541196100f, 0.275899379f };

        /*輝度の量子化*/
        float[] table = this.dequantTables[0];
        int qVal;
        int[] intInput;

        int[] intOutput;
        
        {
            intOutput = new int[64];
            intInput = JpegDecoder.intraQuant0;
            // qualityLuma 0 to 7 picks the level; any other value falls to intraQuant0 through
            // default.
            switch(qualityLuma){
            case 0:
            default:
                intInput = JpegDecoder.intraQuant0;
                break;
            case 1:
                intInput = JpegDecoder.intraQuant1;
                break;
            case 2:
                intInput = JpegDecoder.intraQuant2;
                break;
            case 3:
                intInput = JpegDecoder.intraQuant3;
                break;
            case 4:
                intInput = JpegDecoder.intraQuant4;
                break;
            case 5:
                intInput = JpegDecoder.intraQuant5;
                break;
            case 6:
                intInput = JpegDecoder.intraQuant6;
                break;
            case 7:
                intInput = JpegDecoder.intraQuant7;
                break;
            }
            
              qVal = this.quality0;

            JpegDecoder.buildReciprocalQuant(intInput, qVal, intOutput);

        }

        // Copies into natural order (the two zigzag lookups cancel), then the next loop folds in
        // the aasf products.
        for(y = 0; y <= 7; y++){
            for(x = 0; x <= 7; x++){
                table[x + y * 8] = intOutput[JpegDecoder.zigzagOrder[x + y * 8]];
            }
        }

        for(y = 0; y <= 7; y++){
            for(x = 0; x <= 7; x++){
                table[x + y * 8] *= aasf[y] * aasf[x];
            }
        }

        /*クロマの量子化*/
        table = dequantTables[1];
        {    /*intraFlag が 1 なら intra テーブル、それ以外は inter テーブル*/
            intOutput = new int[64];
            intInput = JpegDecoder.intraQuant0;
            // Table 1 indexes by qualityLuma as well, choosing intra or inter tables by intraFlag,
            // with divisor quality1.
            if(this.intraFlag == 1){
             switch(qualityLuma){
             case 0:
             default:
                 intInput = JpegDecoder.intraQuant0;
                 break;
             case 1:
                 intInput = JpegDecoder.intraQuant1;
                 break;
             case 2:
                 intInput = JpegDecoder.intraQuant2;
                 break;
             case 3:
                 intInput = JpegDecoder.intraQuant3;
                 break;
             case 4:
                 intInput = JpegDecoder.intraQuant4;
                 break;
             case 5:
                 intInput = JpegDecoder.intraQuant5;
                 break;
             case 6:
                 intInput = JpegDecoder.intraQuant6;
                 break;
             case 7:
                 intInput = JpegDecoder.intraQuant7;
                 break;
             }
            }
            else{
                switch(qualityLuma){
                case 0:
                default:
                    intInput = JpegDecoder.interQuant0;
                    break;
                case 1:
                    intInput = JpegDecoder.interQuant1;
                    break;
                case 2:
                    intInput = JpegDecoder.interQuant2;
                    break;
                case 3:
                    intInput = JpegDecoder.interQuant3;
                    break;
                case 4:
                    intInput = JpegDecoder.interQuant4;
                    break;
                case 5:
                    intInput = JpegDecoder.interQuant5;
                    break;
                case 6:
                    intInput = JpegDecoder.interQuant6;
                    break;
                case 7:
                    intInput = JpegDecoder.interQuant7;
                    break;
                }
            }
             qVal = this.quality1;
            JpegDecoder.buildReciprocalQuant(intInput, qVal, intOutput);

        }

        for(y = 0; y <= 7; y++){
            for(x = 0; x <= 7; x++){
                table[x + y * 8] = intOutput[JpegDecoder.zigzagOrder[x + y * 8]];
            }
        }

        for(y = 0; y <= 7; y++){
            for(x = 0; x <= 7; x++){
                table[x + y * 8] *= aasf[y] * aasf[x];
            }
        }

        /*輝度の量子化*/
        table = dequantTables[2];

        {
            intOutput = new int[64];
            intInput = JpegDecoder.intraQuant0;
            // Table 2 uses qualityChroma with intra tables and divisor quality2.
            switch(qualityChroma){
            case 0:
            default:
                intInput = JpegDecoder.intraQuant0;
                break;
            case 1:
                intInput = JpegDecoder.intraQuant1;
                break;
            case 2:
                intInput = JpegDecoder.intraQuant2;
                break;
            case 3:
                intInput = JpegDecoder.intraQuant3;
                break;
            case 4:
                intInput = JpegDecoder.intraQuant4;
                break;
            case 5:
                intInput = JpegDecoder.intraQuant5;
                break;
            case 6:
                intInput = JpegDecoder.intraQuant6;
                break;
            case 7:
                intInput = JpegDecoder.intraQuant7;
                break;
            }
            qVal = this.quality2;
            JpegDecoder.buildReciprocalQuant(intInput, qVal, intOutput);

        }

        for(y = 0; y <= 7; y++){
            for(x = 0; x <= 7; x++){
                table[x + y * 8] = intOutput[JpegDecoder.zigzagOrder[x + y * 8]];
            }
        }


        for(y = 0; y <= 7; y++){
            for(x = 0; x <= 7; x++){
                table[x + y * 8] *= aasf[y] * aasf[x];
            }
        }

        /*クロマの量子化*/
        table = dequantTables[3];
        {    /*intraFlag が 1 なら intra テーブル、それ以外は inter テーブル*/
            intOutput = new int[64];
            intInput = JpegDecoder.intraQuant0;
            // Table 3 mirrors table 1 but uses qualityChroma and divisor quality3.
            if(this.intraFlag == 1){
                switch(qualityChroma){
                case 0:
                default:
                    intInput = JpegDecoder.intraQuant0;
                    break;
                case 1:
                    intInput = JpegDecoder.intraQuant1;
                    break;
                case 2:
                    intInput = JpegDecoder.intraQuant2;
                    break;
                case 3:
                    intInput = JpegDecoder.intraQuant3;
                    break;
                case 4:
                    intInput = JpegDecoder.intraQuant4;
                    break;
                case 5:
                    intInput = JpegDecoder.intraQuant5;
                    break;
                case 6:
                    intInput = JpegDecoder.intraQuant6;
                    break;
                case 7:
                    intInput = JpegDecoder.intraQuant7;
                    break;
                }
            }
            else{
               switch(qualityChroma){
               case 0:
               default:
                   intInput = JpegDecoder.interQuant0;
                   break;
               case 1:
                   intInput = JpegDecoder.interQuant1;
                   break;
               case 2:
                   intInput = JpegDecoder.interQuant2;
                   break;
               case 3:
                   intInput = JpegDecoder.interQuant3;
                   break;
               case 4:
                   intInput = JpegDecoder.interQuant4;
                   break;
               case 5:
                   intInput = JpegDecoder.interQuant5;
                   break;
               case 6:
                   intInput = JpegDecoder.interQuant6;
                   break;
               case 7:
                   intInput = JpegDecoder.interQuant7;
                   break;
               }
            }
            qVal = this.quality3;
            JpegDecoder.buildReciprocalQuant(intInput, qVal, intOutput);

        }

        for(y = 0; y <= 7; y++){
            for(x = 0; x <= 7; x++){
                table[x + y * 8] = intOutput[JpegDecoder.zigzagOrder[x + y * 8]];
            }
        }

        for(y = 0; y <= 7; y++){
            for(x = 0; x <= 7; x++){
                table[x + y * 8] *= aasf[y] * aasf[x];
            }
        }

        // Always returns 1.
        return 1;
    }

    /**
     * Intermediate result of the column pass, in the same row-major layout as the input.
     */
    private int[] idctScratch = new int[64];
    
    /**
     * 係数ブロックを逆量子化して逆 DCT を行い、blockBuffer の sourceOffset 以降へ書き込む
     */
    private void idctBlock(int[] source, int sourceOffset, int dequantTableIndex) {
        // The first pass dequantizes each of the 8 columns and runs a 1-D IDCT down it. The second
        // pass runs along each row and writes clamped samples to blockBuffer starting at
        // sourceOffset. The multipliers are fixed point with 8 fraction bits, for example 362 /
        // 256 ≈ 1.414. source is only read.
        int k = 8;
        int srcIndex = 0;
        int scratchIndex = 0;
        int quantIndex = 0;
        int X0;
        int tmp0, tmp1, tmp2, tmp3;
        int tmp10, tmp11, tmp12, tmp13;
        int even0, even1, even2, even3;
        int odd4, odd5, odd6, odd7;
        int z5, z10, z11, z12, z13;
        int t4, t5, t6, t7, t10, t11, t12;
        do{
            /* 列方向: AC 成分がすべて 0 なら DC 値をそのまま並べる */
            if((source[srcIndex + 8] | source[srcIndex + 16] | source[srcIndex + 24] | source[srcIndex + 32] |
                    source[srcIndex + 40] | source[srcIndex + 48] | source[srcIndex + 56]) == 0)
            {
                // A column with only a DC term transforms to a constant, so the dequantized value
                // fills the whole column; the cast truncates the float product.
                X0 = (int)(source[srcIndex] * this.dequantTables[dequantTableIndex][quantIndex]);
                this.idctScratch[scratchIndex] = X0;
                this.idctScratch[scratchIndex + 8] = X0;
                this.idctScratch[scratchIndex + 16] = X0;
                this.idctScratch[scratchIndex + 24] = X0;
                this.idctScratch[scratchIndex + 32] = X0;
                this.idctScratch[scratchIndex + 40] = X0;
                this.idctScratch[scratchIndex + 48] = X0;
                this.idctScratch[scratchIndex + 56] = X0;
                srcIndex++;
                quantIndex++;
                scratchIndex++;
                continue;
            }

            /* even part */
            tmp0 = (int)(source[srcIndex] * this.dequantTables[dequantTableIndex][quantIndex]);
            // Even part: butterflies over rows 0, 2, 4 and 6 of the column.
            tmp1 = (int)(source[srcIndex + 16] * this.dequantTables[dequantTableIndex][quantIndex + 16]);
            tmp2 = (int)(source[srcIndex + 32] * this.dequantTables[dequantTableIndex][quantIndex + 32]);
            tmp3 = (int)(source[srcIndex + 48] * this.dequantTables[dequantTableIndex][quantIndex + 48]);
            tmp10 = tmp0 + tmp2;
            tmp11 = tmp0 - tmp2;
            tmp13 = tmp1 + tmp3;
            tmp12 = (((tmp1 - tmp3) * 362) >> 8) - tmp13;
            even0 = tmp10 + tmp13;
            even3 = tmp10 - tmp13;
            even1 = tmp11 + tmp12;
            even2 = tmp11 - tmp12;

            /* odd part */
            odd4 = (int)(source[srcIndex + 8] * this.dequantTables[dequantTableIndex][quantIndex + 8]);
            odd5 = (int)(source[srcIndex + 24] * this.dequantTables[dequantTableIndex][quantIndex + 24]);
            odd6 = (int)(source[srcIndex + 40] * this.dequantTables[dequantTableIndex][quantIndex + 40]);
            odd7 = (int)(source[srcIndex + 56] * this.dequantTables[dequantTableIndex][quantIndex + 56]);
            // Odd part: rows 1, 3, 5 and 7, combined through the rotation terms z5, t10 and t12.
            z13 = odd6 + odd5;
            z10 = odd6 - odd5;
            z11 = odd4 + odd7;
            z12 = odd4 - odd7;
            t7 = z11 + z13;
            t11 = ((z11 - z13) * 362) >> 8;
            z5 = ((z10 + z12) * 473) >> 8;
            t10 = ((z12 * 277) >> 8) - z5;
            t12 = ((z10 * -669) >> 8) + z5;
            t6 = t12 - t7;
            t5 = t11 - t6;
            t4 = t10 + t5;

            // Row r and row 7 - r share the same even and odd terms, with the odd term added for
            // one and subtracted for the other.
            this.idctScratch[scratchIndex] = even0 + t7;
            this.idctScratch[scratchIndex + 56] = even0 - t7;
            this.idctScratch[scratchIndex + 8] = even1 + t6;
            this.idctScratch[scratchIndex + 48] = even1 - t6;
            this.idctScratch[scratchIndex + 16] = even2 + t5;
            this.idctScratch[scratchIndex + 40] = even2 - t5;
            this.idctScratch[scratchIndex + 32] = even3 + t4;
            this.idctScratch[scratchIndex + 24] = even3 - t4;
            srcIndex++;
            quantIndex++;
            scratchIndex++;
       }
        while(--k > 0);

        int row = 0;
        int rowBase;

        int k2 = 8;
        do{    /* 行方向 */
            // rowBase equals row, the start of the current row in both idctScratch and the output
            // block.
            rowBase = (8 - k2) << 3;
            tmp10 = this.idctScratch[row] + this.idctScratch[row + 4];
            tmp11 = this.idctScratch[row] - this.idctScratch[row + 4];
            tmp13 = this.idctScratch[row + 2] + this.idctScratch[row + 6];
            tmp12 = (((this.idctScratch[row + 2] - this.idctScratch[row + 6]) * 362) >> 8) - tmp13;
            even0 = tmp10 + tmp13;
            even3 = tmp10 - tmp13;
            even1 = tmp11 + tmp12;
            even2 = tmp11 - tmp12;

            z13 = this.idctScratch[row + 5] + this.idctScratch[row + 3];
            z10 = this.idctScratch[row + 5] - this.idctScratch[row + 3];
            z11 = this.idctScratch[row + 1] + this.idctScratch[row + 7];
            z12 = this.idctScratch[row + 1] - this.idctScratch[row + 7];
            t7 = z11 + z13;
            t11 = ((z11 - z13) * 362) >> 8;
            z5 = ((z10 + z12) * 473) >> 8;
            t10 = ((z12 * 277) >> 8) - z5;
            t12 = ((z10 * -669) >> 8) + z5;
            t6 = t12 - t7;
            t5 = t11 - t6;
            t4 = t10 + t5;

            // The >> 3 removes the remaining scale, and the masked rangeTable index adds 128 and
            // clamps the result. Example: a block whose only nonzero coefficient is a DC of 10
            // with table entry 16 gives 160 everywhere; 160 >> 3 = 20, so every sample becomes
            // 148.
            this.blockBuffer[sourceOffset + rowBase] = this.rangeTable[384 + ((even0 + t7) >> 3) & 0x03ff];
            this.blockBuffer[sourceOffset + rowBase + 7] = this.rangeTable[384 + ((even0 - t7) >> 3) & 0x03ff];
            this.blockBuffer[sourceOffset + rowBase + 1] = this.rangeTable[384 + ((even1 + t6) >> 3) & 0x03ff];
            this.blockBuffer[sourceOffset + rowBase + 6] = this.rangeTable[384 + ((even1 - t6) >> 3) & 0x03ff];
            this.blockBuffer[sourceOffset + rowBase + 2] = this.rangeTable[384 + ((even2 + t5) >> 3) & 0x03ff];
            this.blockBuffer[sourceOffset + rowBase + 5] = this.rangeTable[384 + ((even2 - t5) >> 3) & 0x03ff];
            this.blockBuffer[sourceOffset + rowBase + 4] = this.rangeTable[384 + ((even3 + t4) >> 3) & 0x03ff];
            this.blockBuffer[sourceOffset + rowBase + 3] = this.rangeTable[384 + ((even3 - t4) >> 3) & 0x03ff];
            row += 8;
  } while (--k2 > 0);
        
    }

    /**
     * Reads four bytes at pos, little-endian in mode 1 and big-endian in every other mode, then
     * advances pos by 4. With fewer than four bytes left it throws ArrayIndexOutOfBoundsException.
     * Because the bit reader keeps a word ahead, the data must extend past the last bit actually
     * decoded.
     */
    private int readWord() {

        int result;


        if(this.mode != 1){
            result = ((this.data[this.pos + 3] & 0xff) | (this.data[this.pos + 2] << 8 & 0xff00) |
                    (this.data[this.pos + 1] << 16 & 0xff0000) | (this.data[this.pos] << 24 & 0xFF000000));
        }
        else{
            result = (this.data[this.pos] & 0xff) | (this.data[this.pos + 1] << 8 & 0xff00) |
                    (this.data[this.pos + 2] << 16 & 0xff0000) | (this.data[this.pos + 3] << 24 & 0xFF000000);
        }

        this.pos += 4;
        return result;
    }

    /**
     * Always big-endian whatever the mode; decode reads its two header words with it.
     */
    private int readWordBigEndian() {
        int result = (this.data[this.pos + 3] & 0xff) | (this.data[this.pos + 2] << 8 & 0xff00) |
                (this.data[this.pos + 1] << 16 & 0xff0000) | (this.data[this.pos] << 24 & 0xFF000000);
        this.pos += 4;
        return result;
    }

    /**
     * Same logic as skipBits, with the same 1 to 31 bit range.
     */
    private void discardBits(int bitCount_) {

        if( (this.bitCount - bitCount_) > 0 ){
            this.bitBuffer = (this.bitBuffer << bitCount_) | (this.bitBufferNext >>> (32 - bitCount_));
            this.bitBufferNext <<= bitCount_;
            this.bitCount -= bitCount_;
        }
        else{
            int temp2;
            this.bitBuffer = (this.bitBuffer << bitCount_) |
                    ((this.bitBufferNext | ((temp2 = this.readWord()) >>> this.bitCount)) >>> (32 - bitCount_));
            this.bitBufferNext = temp2 << (bitCount_ - this.bitCount);
            this.bitCount = 32 + this.bitCount - bitCount_;
        }
    }

    /**
     * Moves to the next macroblock in raster order. With width 32 a row holds 2 macroblocks, so
     * (1, 0) becomes (0, 1), and past the last row the row index wraps to 0.
     */
    private void nextBlock(){
        this.mcuX++;
        if(this.mcuX >= this.width >> 4){
            this.mcuY++;
            if( this.mcuY >= this.height >> 4 ){
                this.mcuY = 0;
            }
            this.mcuX = 0;
        }
        this.blockCount++;
    }
    
    /**
     * -1 matches no masked header word, so the first decode always builds the tables.
     */
    private int lastQuality = -1;
	/**
	 * Colour path chosen for emitPixels: 0 draws gray from luma alone, any other value adds
	 * chroma.
	 */
	private int transformMode;
	/**
	 * Two big-endian words open the stream: the macroblock count and the quality word. Each
	 * macroblock then starts with a 2-bit prefix. The method returns blockMax once the loop ends,
	 * or 1 as soon as a position falls outside the picture.
	 */
	public final int decode(byte[] _data,int _width,int _height,WritableRaster out){

        this.data = _data;
        this.width = _width;
        this.height = _height;

        // Grid size uses the unrounded size; width 100 gives 7 columns.
        int mcuCount = (this.width + 15) >> 4;
        int mcuMax = (this.height + 15) >> 4;

        this.pos = 0;

        this.streamFlag = 0;

        this.cbDcTable = 1;
        this.crDcTable = 1;

        this.restartFlag = 0;

        this.cbAcTable = 1;
        this.crAcTable = 1;

        this.dcPredCr = 0;
        this.dcPredCb = 0;
        this.dcPredY = 0;

        // Rounding up to a multiple of 16 (100 becomes 112) makes nextBlock's width >> 4 equal
        // mcuCount.
        if (this.width % 16 != 0) {
            this.width = this.width + 16 - (this.width % 16);
        }

        if (this.height % 16 != 0) {
            this.height = this.height + 16 - (this.height % 16);
        }

        int blockMax;
        int temp;


        blockMax = this.readWordBigEndian();
        temp = this.readWordBigEndian();

        // Quality word layout: bits 16-20 hold the divisor for tables 0 and 1, bits 24-28 the
        // divisor for tables 2 and 3, bits 8-10 qualityLuma, bits 21-23 qualityChroma, and bit 31
        // intraFlag.
        this.quality0 = (temp & 0x1f0000 )>>16;
        this.quality1 = (temp & 0x1f0000 )>>16;
        this.quality2 = (temp >>> 24) & 0x1f;
        this.quality3 = (temp >>> 24) & 0x1f;

        this.qualityLuma = (temp & 0x700) >> 8;
        this.qualityChroma = (temp & 0xe00000) >> 21;

        this.intraFlag = temp >>> 31;

        if (this.quality2 == 0) {
            this.quality2 = 16;
            this.quality3 = 16;
        }

        if (this.quality0 == 0) {
            this.quality0 = 16;
            this.quality1 = 16;
        }


        /*品質語 (品質・除数・intra フラグ) が変更されたら再構築する */
        if(this.lastQuality != (temp & 0x9fff0700)){

            // The mask 0x9fff0700 keeps exactly bits 31, 16-28 and 8-10, the fields read above, so
            // the tables are rebuilt only when one of those fields changes.
            this.initQuantTables();

            this.lastQuality = temp & 0x9fff0700;
        }

        // Primes the bit reader with two words; their byte order follows mode through readWord.
        this.bitBuffer = this.readWord();
        this.bitBufferNext = this.readWord();




        this.mcuY = 0;
        this.mcuX = 0;
        // Both words are full, so bitBufferNext counts 32 valid bits.
        this.bitCount = 32;
        this.dcPredCr = 0;
        this.dcPredCb = 0;
        this.dcPredY = 0;

        this.blockCount = 0;

        int xPos = 0;
        int yPos = 0;

        while(this.blockCount < blockMax){

            // Prefix 01 means the next macroblock in order, using dequantization tables 0 and 1.
            if( ((this.bitBuffer >>> 30) & 3) == 1){

                if(this.mcuX >= mcuCount) return 1;
                if(this.mcuY >= mcuMax) return 1;

                // Only the 2-bit prefix is consumed; coefficient data follows directly.
                this.discardBits(2); /*  01 を破棄*/

                xPos = this.mcuX;
                yPos = this.mcuY;

                this.decodeMacroblock(xPos,yPos, 0);

                this.nextBlock();
            }
            else if(((this.bitBuffer >>> 30) & 3) == 3){

                /* 位置指定付き: 7bit の x と 7bit の y */
                this.mcuX = (this.bitBuffer & 0x3f800000) >>> 23;
                // The 14 bits after the prefix give the column in bits 29-23 and the row in bits
                // 22-16; a top half of 0xC082 means column 1, row 2.
                this.mcuY = (this.bitBuffer & 0x7f0000) >>> 16;
                if(this.mcuX >= mcuCount) return 1;
                if(this.mcuY >= mcuMax) return 1;

                // Drops the prefix and both coordinates. nextBlock then continues from this
                // position.
                this.discardBits(16);

                this.decodeMacroblock(this.mcuX,this.mcuY, 0);

                this.nextBlock();

            }
            else if(((this.bitBuffer >>> 30) & 3) == 0){

                // Prefix 00 means the next macroblock in order, using dequantization tables 2 and
                // 3.
                if(this.mcuX >= mcuCount) return 1;
                if(this.mcuY >= mcuMax) return 1;

                this.discardBits(2);

                xPos = this.mcuX;
                yPos = this.mcuY;

                this.decodeMacroblock(xPos, yPos, 2);

                this.nextBlock();
            }
            else if(((this.bitBuffer >>> 30) & 3) == 2){
                // Prefix 10 carries an explicit position as for 11 and uses tables 2 and 3.
                this.mcuX = (this.bitBuffer & 0x3f800000) >>> 23;
                this.mcuY = (this.bitBuffer & 0x7f0000) >>> 16;



                if(this.mcuX >= mcuCount) return 1;
                if(this.mcuY >= mcuMax) return 1;

                this.discardBits(16);

                this.decodeMacroblock(this.mcuX,this.mcuY, 2);

                this.nextBlock();
            }
            else{
                break;
            }
        }
        return blockMax;
    }

    /**
     * デコードに使用する逆量子化テーブルの配列群を生成する
     */
    private void allocateDequantTables() {
        for(int i = 0; i <= 3; i++){
            dequantTables[i] = new float[64];
        }

    }

    /**
     * Layout: entries 0..255 are zero, 256..511 are the identity 0..255, 512..895 are 255, and
     * 896..1279 are zero. Through idctBlock's index (384 + s) & 0x3ff, any s from -512 to 511 maps
     * to s + 128 clamped: s = 0 reads entry 384 = 128, s = 200 reads 584 = 255, and s = -300 reads
     * 84 = 0.
     */
    private void initRangeTable() {
        this.rangeTable = new int[1408];
        for(int i = 0; i < 256; i++){
            this.rangeTable[i] = 0;
        }

        for(int i = 0; i < 256; i++){
            this.rangeTable[i + 256] = i;
        }

        for(int i = 256; i < 640; i++){
            this.rangeTable[i + 256] = 255;
        }

        for(int i = 0; i < 384; i++){
            this.rangeTable[i + 896] = 0;
        }

        for(int i = 0; i < 128; i++){
            this.rangeTable[i + 256 + 1024] = i;
        }
        
        

    }

    /**
     * 1マクロブロック分の復号・色成分変換処理
     */
    private int decodeMacroblock(int xPos, int yPos, int quant) {

        // The four luma blocks go to blockBuffer 0, 64, 128 and 192 with table quant, chaining
        // dcPredY. Cb goes to 256 and Cr to 320 with table quant + 1, each with its own predictor.
        // The calls must follow stream order because they share one bit reader.
        this.component = 0;
        this.dcPredY = this.decodeCoefficients(0, 0, this.dcPredY);
        this.idctBlock(this.coefficients, 0, quant);

        this.component = 1;
        this.dcPredY = this.decodeCoefficients(0, 0, this.dcPredY);
        this.idctBlock(this.coefficients, 64, quant);

        this.component = 2;
        this.dcPredY = this.decodeCoefficients(0, 0, this.dcPredY);
        this.idctBlock(this.coefficients, 128, quant);

        this.component = 3;
        this.dcPredY = this.decodeCoefficients(0, 0, this.dcPredY);
        this.idctBlock(this.coefficients, 192, quant);

        this.component = 4;
        this.dcPredCb = this.decodeCoefficients(this.cbDcTable, this.cbAcTable, this.dcPredCb);
        this.idctBlock(this.coefficients, 256, quant + 1);
        
        
        this.component = 5;
        this.dcPredCr = this.decodeCoefficients(this.crDcTable, this.crAcTable, this.dcPredCr);
        this.idctBlock(this.coefficients, 320, quant + 1);

        // 16x16 用
        this.transformMode = 2;
        // YCbCr -> RGB への色変換
        emitPixels(xPos,yPos,this.blockBuffer, this.transformMode);

        return 1;
    }



    /**
     * バイト境界に達するまで無視する
     */
    private void alignToByte() {
        // Unread bits total 32 + bitCount, so dropping bitCount mod 8 bits leaves a whole number
        // of bytes; bitCount 29 skips 5.
        int count = this.bitCount;
        count = (count >> 3) << 3;
        int skipCount = this.bitCount - count;
        if(skipCount > 0){
            this.skipBits(skipCount);
        }
    }

    /**
     * 1マクロブロック分のデータをデコードして描画する
     *  @param mcuX_ x 座標
     * @param mcuY_ y 座標
     * @param input_ raw 画像データ
     * @param blockKind mode 2 のときのブロック種別 (2: 輝度 DC のみ, 5: DC 値のみ, それ以外: 符号化データ)
     * @return 常に 1
     */
    public final int decodeImage(int mcuX_, int mcuY_, byte[] input_, int blockKind){
        // media picks the coefficient source: 2 Huffman-decodes from the stream, while 0 and 1
        // reuse values already placed in blockBuffer.
        int media = 0;
        // Number of Cb blocks and of Cr blocks that follow the luma blocks.
        int all = 1;

        int dataOffset = 0;

        // Outside mode 2 the input is coded data from its first byte, with all predictors reset to
        // 0.
        if(this.mode != 2){    /*JPEGとしてデコードする場合*/

            this.streamFlag = 0;

            this.cbDcTable = 1;
            this.crDcTable = 1;

            this.restartFlag = 0;

            this.cbAcTable = 1;
            this.crAcTable = 1;

            this.dcPredCr = 0;
            this.dcPredCb = 0;
            this.dcPredY = 0;

            this.data = input_;
            this.pos = 0;
            this.bitCount = 32;

            this.bitBuffer = this.readWord();
            this.bitBufferNext = this.readWord();


            this.transformMode = 2;
            media = 2;

        }
        else{
            /*mode == 2*/
        	
            this.streamFlag = 0;

            this.cbDcTable = 1;
            this.crDcTable = 1;

            this.restartFlag = 0;

            this.cbAcTable = 1;
            this.crAcTable = 1;

            // blockKind 2 takes a 12-bit value from the low nibble of byte 0 and all of byte 1 and
            // uses it as the DC of all four luma blocks. With bit 11 set the value becomes ~(v &
            // 0x7ff), so 0x801 gives -2.
            if(blockKind == 2){    /* only dc.*/
                short tmpY2;
                short m1 = (short)(input_[0] & 0xff);
                short m2 = (short)(input_[1] & 0xff);
                tmpY2 = (short)(((m1 & 0xf) << 8) | m2);
                if( (tmpY2 & 0x800) != 0  ) tmpY2 = (short) ~(tmpY2 & 0x7ff);
                for(int i = 0; i < 768; i++){
                    this.blockBuffer[i] = 0;
                }
                this.blockBuffer[0] = tmpY2;
                this.blockBuffer[64] = tmpY2;
                this.blockBuffer[128] = tmpY2;
                this.blockBuffer[192] = tmpY2;
                this.blockBuffer[256] = 0;
                this.blockBuffer[320] = 0;
                // Chroma stays zero and gray output is chosen, so no chroma is decoded.
                this.transformMode = 0;
                media = 0;
            }
            else{
                short m1 = (short)(input_[0] & 0xff);
                short m2 = (short)(input_[1] & 0xff);
                short m3 = (short)(input_[2] & 0xff);
                short m4 = (short)(input_[3] & 0xff);
                short m5 = (short)(input_[4] & 0xff);

                // Other block kinds start with three 12-bit DC predictors in five bytes. Y comes
                // from byte 0's low nibble and byte 1, Cb from byte 2 and byte 3's high nibble,
                // and Cr from byte 3's low nibble and byte 4, each sign-mapped as for blockKind 2.
                this.dcPredY = ( ((m1 & 0xf) << 8) | m2);
                if( (this.dcPredY & 0x800) != 0 ) this.dcPredY = ~(this.dcPredY & 0x7ff) ;
                this.dcPredCb = ( ((m3 << 4) & 0xff0) | ((m4 >> 4) & 0xf));
                if( (this.dcPredCb & 0x800) != 0 ) this.dcPredCb = ~(this.dcPredCb & 0x7ff);
                this.dcPredCr = (((m4 & 0xf) << 8) | m5);
                if( (this.dcPredCr & 0x800) != 0 ) this.dcPredCr = ~(this.dcPredCr & 0x7ff);

                // blockKind 5 uses the predictors as the whole macroblock: they become DC terms
                // with every AC term zero.
                if(blockKind == 5){ /* DC 値のみ */
                    for(int k = 0; k < 768; k++){
                        this.blockBuffer[k] = 0;
                    }
                    this.blockBuffer[0] = this.dcPredY;
                    this.blockBuffer[64] = this.dcPredY;
                    this.blockBuffer[128] = this.dcPredY;
                    this.blockBuffer[192] = this.dcPredY;
                    this.blockBuffer[256] = this.dcPredCb;
                    this.blockBuffer[320] = this.dcPredCr;
                    this.transformMode = 1;
                    media = 1;

                }
                else{
                    this.transformMode = 2;

                    int temp = m1;
                    // Bit 7 of byte 0 marks a luma-only macroblock, which is drawn in gray.
                    if( ((temp >> 7) & 1) != 0){ /* Y4 only*/
                        this.transformMode = 0;
                    }
                    this.data = input_;
                    // Coded data starts after the five header bytes, and readWord reads big-endian
                    // because mode is 2.
                    this.pos = 5;
                    this.bitCount = 32;
                    this.bitBuffer = this.readWord();
                    this.bitBufferNext = this.readWord();
                    // Bits 4-6 of byte 0 give 0 to 7 leading bits to drop before the first code.
                    if( ((temp >> 4) & 0x7) != 0){
                        this.discardBits( ((temp >> 4) & 0x7) );
                    }
                    
                    media = 2;
                }
                
           }
        }

       // dataOffset2 runs level with currentBlock. For media 0 and 1, each block is therefore
       // copied out of blockBuffer before idctBlock overwrites the same 64 entries with samples.
       int currentBlock = 0;
       int dataOffset2 = dataOffset;

       this.component = 0;
        // The four luma blocks always use dequantization table 0, whatever quant a stream header
        // chose.
        for(int y = 0; y < 4; y++){

            if(media == 2){
                this.dcPredY = this.decodeCoefficients(0, 0, this.dcPredY);
            }
            else{

                System.arraycopy(this.blockBuffer, dataOffset2,
                        this.coefficients, 0, 64);

            }
            this.idctBlock(this.coefficients, currentBlock, 0);
            currentBlock += 64;
            dataOffset2 += 64;
            this.component++;
        }

       
       	// Gray output needs no chroma, so nothing more is read.
       	if(this.transformMode == 0){
            this.emitPixels(mcuX_,mcuY_,this.blockBuffer, this.transformMode);
            return 1;
        }
        
        // Mode 5 carries four Cb and four Cr blocks. Mode 4 pads to a byte boundary before each
        // chroma group.
        if(this.mode == 5){
             all = 4;
        }
        if(this.mode == 4){
            this.alignToByte();
        }

        for(int y = 0; y < all; y++){

            if(media == 2){
                this.dcPredCb = this.decodeCoefficients(this.cbDcTable, this.cbAcTable, this.dcPredCb);
            }
            else{

                System.arraycopy(this.blockBuffer, dataOffset2,
                        this.coefficients, 0, 64);

            }
            // Chroma always uses dequantization table 1.
            this.idctBlock(this.coefficients, currentBlock, 1);
            currentBlock += 64;
            dataOffset2 += 64;
            this.component++;

        }

        // In mode 3 the Cr predictor starts from the last Cb DC instead of the header value.
        if(this.mode == 3){
            this.dcPredCr = this.dcPredCb;
        }
        else if(this.mode == 4){
            this.alignToByte();
        }
       
        for(int y = 0; y < all; y++){

            if(media == 2){
                this.dcPredCr = this.decodeCoefficients(this.crDcTable, this.crAcTable, this.dcPredCr);
            }
            else{

                System.arraycopy(this.blockBuffer, dataOffset2,
                        this.coefficients, 0, 64);

            }
            this.idctBlock(this.coefficients, currentBlock, 1);
            currentBlock += 64;
            dataOffset2 += 64;
            this.component++;
        }

        this.emitPixels(mcuX_,mcuY_,this.blockBuffer, this.transformMode);

        return 1;
    }

    /**
     * One macroblock of packed pixels for sink. Its 256 entries fit both the 16x16 layout and mode
     * 4's 32x8 strip.
     */
    private int[] pixelBuffer = new int[256];
    
    private void emitPixels(int mcuX_, int mcuY_, int[] pattern_, int mediaIndex) {
        int y;


        // In mode 4 the four luma blocks sit side by side as a 32x8 strip: block y starts at
        // column y * 8, and each output row is 32 wide.
        if(this.mode == 4){    // 4:1:1 (4 Y )
            int dataOffset = 0;
            int Y, Cb, Cr;
            int oc;
            int valueY, valueCb, valueCr;
            int tY, tCb, tCr;
            int distanceMp = 0;

            for(y = 0; y < 4; y++){
                oc = y << 3;

                for(int dy = 0; dy < 8; dy++){
                    for(int dx = 0; dx < 8; dx++){
                        Y = pattern_[dataOffset] & 0xff;

                        if(mediaIndex != 0){
                            // Each chroma sample covers four horizontal pixels of one row. For
                            // example, block 1 with dx 5 and dy 3 reads entry 2 + 24 + 1 = 27.
                            distanceMp = (y << 1) + (dy << 3) + (dx >> 2);
                            Cb = pattern_[distanceMp + 256] & 0xff;
                            Cr = pattern_[distanceMp + 320] & 0xff;

                            // The luma sample is used directly rather than through YTable, adding
                            // only the chroma terms shifted down by 8.
                            valueY = Y + (crRedTable[Cr] >> 8);
                            valueCb = (Y + ((cbGreenTable[Cb] +
                                    crGreenTable[Cr]) >> 8));
                            valueCr = (Y + (cbBlueTable[Cb] >> 8));
                        }
                        else{

                            valueY = Y;
                            valueCb = Y;
                            valueCr = Y;

                        }


                        tY = valueY;
                        if(tY >= 256) tY = 255;
                        if(tY < 0) tY = 0;

                        tCb = valueCb;
                        if(tCb >= 256) tCb = 255;
                        if(tCb < 0) tCb = 0;

                        tCr = valueCr;
                        if(tCr >= 256) tCr = 255;
                        if(tCr < 0) tCr = 0;

                        // Pixels are packed opaque: 0xFF in the top byte, then red, green and
                        // blue.
                        pixelBuffer[oc] = 0xff000000 | tY << 16 | tCb << 8 | tCr;

                        oc++;
                        dataOffset++;
                    }

                    // Returns to the block's first column and moves down one 32-pixel row.
                    oc -= 8;
                    oc += 32;
                }
            }

            // Strips are 32 wide and 8 high, so macroblock (2, 1) lands at (64, 8).
            int mcuXz32 = mcuX_ << 5;
            int mcuYz8 = mcuY_ << 3;
            sink.writePixels(mcuXz32, mcuYz8, 32, 8, pixelBuffer);
            return;
        }


        int offsetY;
        int valCr, valCb;
        int Y, Cb, Cr;
        int temp;
        int temp2;
        int temp3;

        /*16x16*/
        int[] offset = {0, 64, 128, 192};
        // offset holds a running read index for each luma block: top-left 0, top-right 64,
        // bottom-left 128, bottom-right 192.
        int tttt = 0;
        for(y = 0; y < 16; y++){
            // r is 0 for the top half and 2 for the bottom, and x >> 3 adds the left or right
            // block. Each block is read 8 entries per row in order, so its counter walks through
            // its 64 samples.
            int r = ((y >> 3) << 1);
            int bitBuffer2 = ( y >> 1) << 3;

            for(int x = 0; x < 16; x++){
               int index2 = offset[r + (x >> 3)]++;
                int r2 = pattern_[index2];

                if(mediaIndex != 0){
                    // Chroma is upsampled by 2 in both directions: pixel (x, y) reads chroma entry
                    // (y >> 1) * 8 + (x >> 1).
                    offsetY = bitBuffer2 + (x >> 1);
                    valCr = (pattern_[offsetY + 320]);
                    valCb = (pattern_[offsetY + 256]);
                    if(this.mode == 5){    /* 4 つの Cb と 4 つの Cr ブロック: Y と同じ並び */
                        valCb = pattern_[index2 + 256];
                        valCr = pattern_[index2 + 512];
                    }


                    // Fixed point with 8 fraction bits: temp gives red, temp2 green and temp3
                    // blue. Example: luma 235 with neutral chroma 128 gives 298 * 219 + 128 =
                    // 65390 for red, and 65390 >> 8 = 255.
                    temp = (YTable[r2] + crRedTable[valCr]);
                    Y = temp >> 8;
                    temp2 = (YTable[r2] + cbGreenTable[valCb] +
                             crGreenTable[valCr]);
                    Cb = temp2 >> 8;
                    temp3 = (YTable[r2] + cbBlueTable[valCb]);
                    Cr = temp3 >> 8;
                }
                else{

                    // Gray path; the +128 rounds before the shift, as the chroma tables do.
                    temp = (YTable[r2] + 128);
                    Y = temp >> 8;
                    Cb = temp >> 8;
                    Cr = temp >> 8;
                }

                if(Y >= 256) Y = 255;
                if(Y < 0) Y = 0;
                if(Cb >= 256) Cb = 255;
                if(Cb < 0) Cb = 0;
                if(Cr >= 256) Cr = 255;
                if(Cr < 0) Cr = 0;

                // This path stores no alpha byte, unlike mode 4.
                this.pixelBuffer[tttt++] = (Y << 16) | (Cb << 8) | (Cr);
            }
        }
        
        int mcuXx16 = mcuX_ << 4;
        int mcuYx16 = mcuY_ << 4;

        // Macroblock (mcuX_, mcuY_) covers pixels from (mcuX_ * 16, mcuY_ * 16).
        sink.writePixels(mcuXx16, mcuYx16, 16, 16, pixelBuffer);
    }
    


    /* 色変換のテーブル */
    private static int[] YTable = new int[256];

    /**
     * Colour tables filled by initColorTables. Values are scaled by 256, and the crRed, crGreen
     * and cbBlue entries include +128 for rounding.
     */
    private static int[] crRedTable = new int[256];
    private static int[] cbGreenTable = new int[256];
    private static int[] crGreenTable = new int[256];
    private static int[] cbBlueTable = new int[256];

    /**
     * The entry at natural position n is the zigzag index of that position; entry 8, at row 1
     * column 0, is 2.
     */
    private static int[] zigzagOrder = new int[]
            { // zigzagで格納する order
                    0, 1, 5, 6, 14, 15, 27, 28, 2, 4, 7, 13, 16, 26, 29, 42, 3, 8, 12, 17, 25, 30, 41, 43, 9, 11, 18,
                    24, 31, 40, 44, 53, 10, 19, 23, 32, 39, 45, 52, 54, 20, 22, 33, 38, 46, 51, 55, 60, 21, 34, 37, 47,
                    50, 56, 59, 61, 35, 36, 48, 49, 57, 58, 62, 63
            };

    /**
     * Eight intra and eight inter level tables, chosen by qualityLuma or qualityChroma;
     * higher-numbered tables hold smaller steps. Through the paired zigzag lookups they are
     * applied in natural row-major order.
     */
    private static int[] intraQuant7 = new int[] {
            2, 1, 1, 2, 3, 5, 6, 7, 1, 1, 1, 2, 3, 7, 7, 6, 1, 1, 2, 3, 5, 7, 8, 7, 1, 2, 2, 3, 6, 10, 10, 7,
            2, 2, 4, 7, 8, 13, 12, 9, 3, 4, 6, 8, 10, 13, 14, 11, 6, 8, 9, 10, 12, 15, 15, 12, 9, 11, 11, 12, 14,
            12, 12, 12
    };

    private static int[] interQuant7 = new int[] {
            3, 3, 4, 8, 18, 18, 18, 18, 3, 3, 4, 12, 18, 18, 18, 18, 4, 4, 10, 18, 18, 18, 18, 18, 8, 12, 18,
            18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18,
            18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18
    };

    private static int[] intraQuant6 = new int[] {
            3, 2, 1, 3, 4, 7, 9, 11, 2, 2, 2, 3, 4, 10, 11, 10, 2, 2, 3, 4, 7, 10, 12, 10, 2, 3, 4, 5, 9, 16,
            15, 11, 3, 4, 6, 10, 12, 20, 19, 14, 4, 6, 10, 12, 15, 19, 21, 17, 9, 12, 14, 16, 19, 22, 22, 18, 13,
            17, 17, 18, 21, 18, 19, 18
    };

    private static int[] interQuant6 = new int[] {
            4, 5, 6, 13, 27, 27, 27, 27, 5, 5, 7, 18, 27, 27, 27, 27, 6, 7, 15, 27, 27, 27, 27, 27, 13, 18,
            27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27,
            27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27
    };

    private static int[] intraQuant5 = new int[] {
            6, 4, 3, 6, 9, 15, 19, 22, 4, 4, 5, 7, 9, 21, 22, 20, 5, 4, 6, 9, 15, 21, 25, 21, 5, 6, 8, 10,
            19, 32, 30, 23, 6, 8, 13, 21, 25, 40, 38, 28, 9, 13, 20, 24, 30, 39, 42, 34, 18, 24, 29, 32, 38, 45, 45,
            37, 27, 34, 35, 36, 42, 37, 38, 37
    };

    private static int[] interQuant5 = new int[] {
            9, 10, 13, 26, 55, 55, 55, 55, 10, 11, 14, 37, 55, 55, 55, 55, 13, 14, 31, 55, 55, 55, 55, 55,
            26, 37, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55,
            55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55, 55
    };

    private static int[] intraQuant4 = new int[] {
            9, 6, 5, 9, 13, 22, 28, 34, 6, 6, 7, 10, 14, 32, 33, 30, 7, 7, 9, 13, 22, 32, 38, 31, 7, 9, 12,
            16, 28, 48, 45, 34, 10, 12, 20, 31, 38, 61, 57, 43, 13, 19, 30, 36, 45, 58, 63, 51, 27, 36, 43, 48, 57,
            68, 67, 56, 40, 51, 53, 55, 63, 56, 57, 55
    };

    private static int[] interQuant4 = new int[] {
            13, 14, 19, 38, 80, 80, 80, 80, 14, 17, 21, 53, 80, 80, 80, 80, 19, 21, 45, 80, 80, 80, 80, 80,
            38, 53, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80,
            80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80
    };

    private static int[] intraQuant3 = new int[] {
            11, 7, 7, 11, 17, 28, 36, 43, 8, 8, 10, 13, 18, 41, 43, 39, 10, 9, 11, 17, 28, 40, 49, 40, 10,
            12, 15, 20, 36, 62, 57, 44, 12, 15, 26, 40, 48, 78, 74, 55, 17, 25, 39, 46, 58, 74, 81, 66, 35, 46, 56,
            62, 74, 86, 86, 72, 51, 66, 68, 70, 80, 71, 74, 71
    };

    private static int[] interQuant3 = new int[] {
            18, 19, 26, 51, 108, 108, 108, 108, 19, 22, 28, 72, 108, 108, 108, 108, 26, 28, 61, 108, 108,
            108, 108, 108, 51, 72, 108, 108, 108, 108, 108, 108, 108, 108, 108, 108, 108, 108, 108, 108, 108, 108,
            108, 108, 108, 108, 108, 108, 108, 108, 108, 108, 108, 108, 108, 108, 108, 108, 108, 108, 108, 108, 108,
            108
    };

    private static int[] intraQuant2 = new int[] {
            14, 9, 9, 14, 21, 36, 46, 55, 10, 10, 12, 17, 23, 52, 54, 49, 12, 11, 14, 21, 36, 51, 62, 50, 12,
            15, 19, 26, 46, 78, 72, 56, 16, 19, 33, 50, 61, 98, 93, 69, 21, 31, 49, 58, 73, 94, 102, 83, 44, 58, 70,
            78, 93, 109, 108, 91, 65, 83, 86, 88, 101, 90, 93, 89
    };

    private static int[] interQuant2 = new int[] {
            22, 24, 32, 63, 133, 133, 133, 133, 24, 28, 34, 88, 133, 133, 133, 133, 32, 34, 75, 133, 133,
            133, 133, 133, 63, 88, 133, 133, 133, 133, 133, 133, 133, 133, 133, 133, 133, 133, 133, 133, 133, 133,
            133, 133, 133, 133, 133, 133, 133, 133, 133, 133, 133, 133, 133, 133, 133, 133, 133, 133, 133, 133, 133,
            133
    };

    private static int[] intraQuant1 = new int[] {
            17, 12, 10, 17, 26, 43, 55, 66, 13, 13, 15, 20, 28, 63, 65, 60, 15, 14, 17, 26, 43, 62, 75, 61,
            15, 18, 24, 31, 55, 95, 87, 67, 19, 24, 40, 61, 74, 119, 112, 84, 26, 38, 60, 70, 88, 113, 123, 100, 53,
            70, 85, 95, 112, 132, 131, 110, 78, 100, 103, 107, 122, 109, 112, 108
    };

    private static int[] interQuant1 = new int[] {
            27, 29, 39, 76, 160, 160, 160, 160, 29, 34, 42, 107, 160, 160, 160, 160, 39, 42, 91, 160, 160,
            160, 160, 160, 76, 107, 160, 160, 160, 160, 160, 160, 160, 160, 160, 160, 160, 160, 160, 160, 160, 160,
            160, 160, 160, 160, 160, 160, 160, 160, 160, 160, 160, 160, 160, 160, 160, 160, 160, 160, 160, 160, 160,
            160
    };

    private static int[] intraQuant0 = new int[] {
            20, 13, 12, 20, 30, 50, 63, 76, 15, 15, 17, 23, 32, 72, 75, 68, 17, 16, 20, 30, 50, 71, 86, 70,
            17, 21, 27, 36, 63, 108, 100, 77, 22, 27, 46, 70, 85, 136, 128, 96, 30, 43, 68, 80, 101, 130, 141, 115,
            61, 80, 97, 108, 128, 151, 150, 126, 90, 115, 118, 122, 140, 125, 128, 123
    };

    private static int[] interQuant0 = new int[] {
            31, 33, 45, 88, 185, 185, 185, 185, 33, 39, 48, 123, 185, 185, 185, 185, 45, 48, 105, 185, 185,
            185, 185, 185, 88, 123, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185,
            185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185, 185,
            185
    };
    
    
    
    
    /**
     * Each index is a sample 0..255; luma has 16 removed and chroma 128 removed before scaling.
     * The tables are static and shared, and each construction rebuilds them.
     */
    private static void initColorTables(){
    	for (int i=0; i < 256; i++) {
    		  /* precalculate the constant terms in the formulas */
    		  int Cr = i-128;
    		  int Cb = i-128;
    		  YTable[i] = 298 * (i - 16);
    		  crRedTable[i] = Cr *409 + 128;
    		  cbGreenTable[i] = Cb *-100;
    		  crGreenTable[i] = Cr * -208 + 128;
    		  cbBlueTable[i] = 516 * Cb+128;
    		}
    	
    	
    }

}
