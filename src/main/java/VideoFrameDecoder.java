/**
 * Decodes packets of 8x8-block-coded frames in place into a short array whose pixels are packed at
 * four bits per channel, and can also time each kind of block. setup picks one of two opcode
 * layouts from the mode word and sizes the buffers. loadPlane fills the sample tables that the
 * block decoders index. parseHeader splits a packet into an opcode stream, per-frame flag bytes,
 * config bytes and block payload, each read through its own cursor. decodeStep then handles one
 * frame per call: the config rebuilds the chroma tables when it changes, and the blocks are walked
 * in serpentine order, each dispatched to a motion copy, a spatial fill or an intra decoder and
 * then to an optional residual. Vectors written per block feed the predictor of later blocks, and
 * blockCoeffs must be all zero between intra decodes.
 */
public class VideoFrameDecoder {
    /**
     * Mode word from setup. Only its upper 16 bits (frameMode&~0xffff) are compared, against
     * 0x0601, 0x0600 and 0x0503 in the top half. They choose the opcode layout, the buffers and
     * which intra decoder handles opCos and opAcos.
     */
    private int frameMode=0;
    /**
     * Bit 1 of the setup flag for the 0x0601/0x0600 families, and forced to 0 for key frames. When
     * it is 1, setup allocates scratch, and it is also passed to copyBlockMotion as its last
     * argument.
     */
    private int colorMode=1;
    private boolean hasAltHeader=false;
    /**
     * Source marker that decodeSplitBlock and decodeMacroBlock compare by reference for each
     * quadrant. In those pattern paths the samples themselves are read from residualBufA plus
     * detailOffsets, not from this array.
     */
    private byte[] lumaMask=null;
    /**
     * Samples from loadPlane mode 0, stored as byte minus 128. An index byte times 16 selects a
     * run of 16 samples, and the same buffer also supplies per-cell chroma samples and the base of
     * pattern samples.
     */
    private byte[] residualBufA=null;
    /**
     * Nibble planes from loadPlane mode 3, read by decodeQuadBlock in runs of 16 per index byte;
     * residualBufB serves the first indices and residualBufC the second.
     */
    private byte[] residualBufB=null;
    private byte[] residualBufC=null;
    /**
     * Output of decodeBlockRows: 512 records of 16 levels in 0..15, each stored as four 2x2 cells
     * of four values.
     */
    private byte[] lumaBuffer=null;
    private int width;
    private int height;
    private int[] pixelBuffer=null;
    private int[] pixelBufferAux=null;
    /**
     * Two shorts per 8x8 block (x then y, in half pixels), at the block's even slot j. Every block
     * writes its vector, and predictMotion reads the slots of blocks already decoded in the frame.
     */
    private short[] motionVectors;
    private byte[] inputData;
    /**
     * Cursor into the 4-byte per-frame codes that begin right after the packet's first byte;
     * decodeFrame advances it by 4 per frame.
     */
    private int headerPos;
    /**
     * Cursor into the opcode stream: one byte per opcode, plus one length byte after each run
     * opcode. Reading stops at dataEnd.
     */
    private int dataPos;
    private int dataEnd;
    /**
     * Cursor over one flag byte per frame. Bits 7..4 of each flag byte tell readConfig which
     * config bytes follow at symbolPos.
     */
    private int secondaryPos;
    private int symbolPos;
    /**
     * Cursor into the block payload. Each block decoder returns the number of bytes it used, and
     * its caller adds that number here.
     */
    private int coeffPos;
    /**
     * Frames left in the current packet, 1..16 right after parseHeader. decodeStep returns false
     * once it reaches 0.
     */
    private int remainingFrames;
    private boolean headerParsed;
    /**
     * Offsets of the right, lower and lower-right pixel of a 2x2 cell from its top-left pixel.
     * They depend on width, so setup fills them.
     */
    private int[] blockOffsets = new int[3];
    private int[][] coeffsA=null;
    private int[][] coeffsB=null;
    private int[][] coeffsC=null;
    private int[][] stateA=null;
    private int[][] stateB=null;
    private int[][] stateC=null;
    /**
     * 8x8 luma accumulator with 18 fraction bits. writeCosineBlock and decodeDctBlock clear every
     * entry they read, so the array is all zero whenever an intra or residual decode begins.
     */
    private int[] blockCoeffs=new int[64];
    /**
     * One line of eight one-dimensional terms. Once summed, it is copied into every row of
     * blockCoeffs, or each of its entries is spread across one row.
     */
    private int[] columnCoeffs=new int[8];
    private int[] scratch;
    /**
     * 16x16 lookup from two 4-bit chroma indices to u, rebuilt by setConfig; pixelTableB holds the
     * matching v at the same indices.
     */
    private byte[][] pixelTableA=new byte[16][16];
    private byte[][] pixelTableB=new byte[16][16];
    /**
     * Set by setConfig when nibble 0 minus nibble 1, or nibble 2 minus nibble 3, exceeds 6. Chroma
     * samples then go through the linear baseX/deltaX and baseY/deltaY ramps instead of the
     * tables.
     */
    private boolean steepEdge;
    /**
     * With steepEdge set, a sample s in 0..255 maps to baseX + ((deltaX*s+128)>>8), a ramp from
     * baseX toward baseX+deltaX. baseY and deltaY do the same for v.
     */
    private int deltaX;
    private int deltaY;
    private int baseX;
    private int baseY;
    /**
     * Config word applied most recently; setConfig returns at once when it is given the same word
     * again.
     */
    private int lastConfig=0;
    /**
     * Opcode that repeat codes reuse. It is reset to opRepeatPrev at the start of each frame and
     * replaced by the base opcode of each run opcode.
     */
    private short prevMode;
    /**
     * Blocks left in the current run. While it is above 1, the next block reuses the current
     * opcode instead of reading a new byte.
     */
    private int runCount;
    /**
     * True when the block is not inside a longer run; only then is a residual opcode looked for
     * after it.
     */
    private boolean singleRun;
    private int frameCode;
    private byte[] flagMap=null;
    private short[] outputPixels=null;
    private boolean keyFrame;
    private int frameCount=0;

    /**
     * Opcode numbers filled by selectOpcodes. The dispatchers test them with <= as well as ==, so
     * within each layout the groups must keep their relative order.
     */
    private short opMvZero;
    private short opMvTableEnd;
    private short opMvTableBase;
    private short opMvTableLimit;
    private short opMvExplicit;
    private short opResidualVqD;
    private short opResidualVqA;
    private short opResidualCos;
    private short opResidualPixel;
    private short opAverage;
    private short opCos;
    private short opAcos;
    private short opRepeatPrev;
    private short opRunFirst;
    private short opPredMv;
    private short opIntraA;
    private short opBlockSplitTop1;
    private short opIntraB;
    private short opBlockSplitBottomRight;
    private short opIntraDct;
    private short opBlockSplitTopRight;
    private short opIntraE;
    private short opBlockSplitBottomLeft;
    private short opIntraF;
    private short opBlockSplitLeft;
    private short opIntraG;
    private short opBlockSplitTopLeft1;
    private short opIntraH;
    private short opIntraMax;
    private short opIntraC;
    private short opRepeatFirst;
    private short opRepeatLast;
    private short opCopyAbove;
    private short opIntraMacro;
    private short opCopyLeft;
    private short opIntraJ;
    private short opCopyBelow;
    private short opIntraK;
    private short opCopyRight;
    private short opIntraL;
    private short opInterpVertical;
    private short opIntraA5;
    private short opInterpLast;
    private short opIntraB5;
    private short opDiagTopLeft;
    private short opIntraC5;
    private short opDiagLeftLast;
    private short opIntraD5;
    private short opBlockSplitBottomUpRight1;
    private short opIntraM;
    private short opDiagTopRight;
    private short opRunLast;
    private short opIntraP1;
    private short opIntraAw;
    private short opIntraAx;
    private short opVq1;
    private short opVq2;
    private short opHcvq1;
    private short opHcvq2;
    private short opHcvq3;
    private short opHcvqAdaptive;

    /**
     * Signed offsets added to residualBufA samples when a pattern is decoded. A pattern position s
     * uses detailOffsets[s%64], because s%4 + (((s>>2)%16)<<2) equals s%64 for non-negative s.
     */
    private static byte[] detailOffsets = {-1,-1,1,1,1,22,-5,19,13,10,14,10,-21,5,-21,5,-13,-16,-10,-16,18,15,
            -12,-19,15,-22,15,-14,-10,-7,34,39,-42,-39,10,15,56,-1,51,-9,32,38,28,29,-29,-29,
            -41,-34,-16,50,-16,53,21,-51,15,-66,-63,17,-54,24,42,44,-47,-49};
    /**
     * Six 4x4 patterns in raster order. decodeBlockRows scales each one by a per-record weight and
     * sums them.
     */
    private short[][] basisTable = new short[][]{
            new short[]{8192,8192,8192,8192,8192,8192,8192,8192,8192,8192,8192,8192,8192,8192,8192,8192},
            new short[]{10703,4433,-4433,-10703,10703,4433,-4433,-10703,10703,4433,-4433,-10703,10703,4433,-4433,-10703},
            new short[]{10703,10703,10703,10703,4433,4433,4433,4433,-4433,-4433,-4433,-4433,-10703,-10703,-10703,-10703},
            new short[]{8192,8192,8192,8192,-8192,-8192,-8192,-8192,-8192,-8192,-8192,-8192,8192,8192,8192,8192},
            new short[]{13985,5793,-5793,-13985,5793,2399,-2399,-5793,-5793,-2399,2399,5793,-13985,-5793,5793,13985},
            new short[]{8192,-8192,-8192,8192,8192,-8192,-8192,8192,8192,-8192,-8192,8192,8192,-8192,-8192,8192}
    };
    /**
     * Maps raster position i of a 4x4 block to its stored position. Raster 0, 1, 4 and 5, the
     * top-left 2x2 cell, go to 0, 1, 2 and 3, so each cell is stored as four consecutive values in
     * the order top-left, right, below, below-right.
     */
    private int[] zigzagOrder=new int[]{0,1,4,5,2,3,6,7,8,9,12,13,10,11,14,15};

    /**
     * Eight-point one-dimensional patterns. Each coded term adds coeff*cosRowX[k] to
     * columnCoeffs[k].
     */
    private short[] cosRowA = new short[]{5681,4816,3218,1130,-1130,-3218,-4816,-5681};
    private short[] cosRowB = new short[]{5352,2217,-2217,-5352,-5352,-2217,2217,5352};
    private short[] cosRowC = new short[]{4816,-1130,-5681,-3218,3218,5681,1130,-4816};
    /**
     * 64-entry two-dimensional patterns, added straight into blockCoeffs with one coefficient
     * each.
     */
    private short[] basis8x8A=new short[]{
            7880,6681,4464,1567,-1567,-4464,-6681,-7880,6681,5663,3784,1329,-1329,-3784,-5663,-6681,4464,
            3784,2529,888,-888,-2529,-3784,-4464,1567,1329,888,312,-312,-888,-1329,-1567,-1567,-1329,-888,
            -312,312,888,1329,1567,-4464,-3784,-2529,-888,888,2529,3784,4464,-6681,-5663,-3784,-1329,1329,
            3784,5663,6681,-7880,-6681,-4464,-1567,1567,4464,6681,7880};
    private short[] basis8x8B=new short[]{
            7423,3075,-3075,-7423,-7423,-3075,3075,7423,6293,2607,-2607,-6293,-6293,-2607,2607,6293,4205,
            1742,-1742,-4205,-4205,-1742,1742,4205,1477,612,-612,-1477,-1477,-612,612,1477,-1477,-612,612,
            1477,1477,612,-612,-1477,-4205,-1742,1742,4205,4205,1742,-1742,-4205,-6293,-2607,2607,6293,
            6293,2607,-2607,-6293,-7423,-3075,3075,7423,7423,3075,-3075,-7423};
    private String description=null;

    /**
     * Rows of 16 values, each indexed by a 4-bit code. decodeIntraBlock and decodeIntraDct use
     * rows of dequantTableA, and decodeDctBlock uses rows of dequantTableC; the flag bit being
     * decoded fixes the row.
     */
    private short[][] dequantTableA = new short[][]{
            {-4409,-3165,-2296,-1672,-1158,-752,-423,-171,0,206,504,897,1442,2113,3006,4184},{-4761,-3846,-3177,-2200,-1394,-794,-339,0,161,408,715,1093,1566,2151,2908,4040},
            {-2976,-2281,-1764,-1275,-896,-586,-335,-139,0,158,390,717,1164,1800,2768,3143},{-2104,-1450,-1056,-760,-526,-340,-193,-79,0,94,229,404,629,928,1327,1959},
            {-3906,-2732,-1897,-1330,-894,-561,-308,-119,0,128,335,627,1027,1585,2415,3160},{-3485,-2636,-2135,-1533,-976,-583,-308,-117,0,82,236,462,770,1199,1825,2795},
            {-2864,-2387,-2003,-1454,-941,-586,-312,-123,0,91,235,435,684,1047,1564,3648},{-1729,-1157,-826,-580,-398,-256,-143,-57,0,63,162,297,478,732,1085,1729}
    };
    private short[][] dequantTableB = new short[][]{
            {-6128,-4303,-3097,-2204,-1478,-876,-394,0,342,726,1218,1819,2523,3358,4413,5482},{-4042,-2678,-2046,-1513,-1028,-611,-267,0,226,461,782,1187,1659,2226,2923,4278},
            {-2402,-1583,-1150,-819,-548,-331,-157,0,173,378,643,973,1381,1955,2544,3555},{-2029,-1358,-975,-694,-466,-286,-149,0,148,286,448,622,819,1073,1438,2092},
            {-2132,-1499,-1101,-735,-501,-310,-144,0,109,202,317,461,642,847,1162,1818},{-1420,-916,-643,-437,-293,-191,-106,0,97,166,259,374,519,708,980,1437},
            {-1399,-919,-638,-439,-292,-179,-94,0,109,199,305,431,585,830,1158,1632}
    };
    private short[][] dequantTableC = new short[][]{
            {-801,-731,-429,-274,-180,-110,-50,0,44,90,141,200,274,378,535,1319},{-585,-369,-252,-175,-118,-71,-32,0,29,63,102,148,207,286,406,626},
            {-774,-449,-300,-204,-136,-83,-38,0,30,66,107,156,217,298,418,650},{-804,-472,-312,-209,-138,-82,-36,0,27,60,98,144,201,279,397,614},
            {-504,-322,-222,-155,-103,-62,-28,0,23,50,83,121,170,237,336,513},{-646,-381,-248,-169,-111,-66,-29,0,27,60,99,147,213,306,457,778},
            {-700,-401,-256,-169,-109,-63,-28,0,23,51,87,133,191,275,407,664},{-670,-409,-270,-181,-117,-68,-30,0,25,56,94,141,199,274,384,584}
    };
    /**
     * The four values that decodeQuadBlock's 2-bit delta fields select.
     */
    private final short[] optionalDelta = {-8,-3,3,8};
    /**
     * Holds the previous source row's horizontal averages during a copy that is half a pixel off
     * on both axes. Its eight entries match the block size of 8 that every caller passes.
     */
    private int[] lineBuffer = new int[8];
    /**
     * Entries added to or subtracted from a whole packed pixel by the residual decoders, indexed
     * by a magnitude derived from the residual value.
     */
    private final short[] clampTable = {0,256,17,273,273,529,290,546,546,802,563,819,819,1075,836,1092,1092,
            1348,1109,1365,1365,1621,1382,1638,1638,1894,1655,1911,1911,2167,1928,2184,2184,2440,2201,
            2457,2457,2713,2474,2730,2730,2986,2747,3003,3003,3259,3020,3276,3276,3532,3293,3549,3549,
            3805,3566,3822,3822,4078,3839,4095,4095,4095,4095,4095};
    private Analyzer analyzer=null;
    /**
     * Number of times each measured block is decoded. Timing uses System.currentTimeMillis, so
     * only many repetitions make a single block's time measurable.
     */
    private int benchmarkRepeats=1000;
    /**
     * Milliseconds taken by the restore-only loop of benchmarkBlock; this cost is subtracted from
     * each measured block.
     */
    private int overheadCost=-1;
    /**
     * A label stops being measured once it holds maxSamples timings. minSamples is the number a
     * base label needs before its average can be subtracted from a derived label.
     */
    private int maxSamples=5;
    private int minSamples=3;
    /**
     * Per-label sample counts and summed net milliseconds, parallel to labels.
     */
    private int[] labelCounts=null;
    private int[] labelTimes=null;
    /**
     * First payload byte of the last VQ residual decoded in benchmarkBlockRepeat. analyzeFrame
     * reads it afterwards to split the time by quadrant.
     */
    private int residualFlags=0;
    private String[] labels=null;

    public boolean isKeyFrame(){
        return keyFrame;
    }

    /**
     * Fills the opcode numbers for one of two layouts. The first branch tests frameMode and the
     * second tests the mode argument; setup passes frameMode, so both test the same word. In both
     * layouts 0..120 is an 11x11 vector table, 121..181 a table with one payload byte, and 182 an
     * explicit vector. The 0x0503 layout also assigns the split, opIntraDct and opIntraE codes and
     * moves the run and repeat ranges up. Fields a branch does not assign keep their earlier
     * value, which is 0 on a new instance.
     */
    private void selectOpcodes(int mode){
        if((this.frameMode&~0xffff)==0x06010000||((this.frameMode&~0xffff)==0x06000000)){
            opMvZero=0;
            opMvTableEnd=120;
            opMvTableBase=121;
            opMvTableLimit=181;
            opMvExplicit=182;
            opRepeatPrev=183;
            opPredMv=184;
            opBlockSplitTop1=185;
            opIntraMax=186;
            opBlockSplitBottomLeft=187;
            opBlockSplitLeft=188;
            opBlockSplitTopLeft1=189;
            opCopyAbove=190;
            opCopyLeft=191;
            opCopyBelow=192;
            opCopyRight=193;
            opInterpVertical=194;
            opInterpLast=195;
            opDiagTopLeft=196;
            opDiagLeftLast=197;
            opBlockSplitBottomUpRight1=198;
            opDiagTopRight=199;
            opRunFirst=200;
            opIntraA=201;
            opIntraB=202;
            opIntraC=203;
            opIntraF=204;
            opIntraG=205;
            opIntraH=206;
            opIntraMacro=207;
            opIntraJ=208;
            opIntraK=209;
            opIntraL=210;
            opIntraA5=211;
            opIntraB5=212;
            opIntraC5=213;
            opIntraD5=214;
            opIntraM=215;
            opRunLast=216;
            opRepeatFirst=217;
            opRepeatLast=240;
            opResidualVqD=241;
            opResidualVqA=242;
            opResidualCos=243;
            opIntraP1=244;
            opAverage=245;
            opIntraAw=246;
            opIntraAx=247;
            opCos=248;
            opAcos=249;
            opVq1=250;
            opVq2=251;
            opHcvq1=252;
            opHcvq2=253;
            opHcvq3=254;
            opHcvqAdaptive=255;
        }else if((mode&~0xffff)==0x05030000){
            opMvZero=0;
            opMvTableEnd=120;
            opMvTableBase=121;
            opMvTableLimit=181;
            opMvExplicit=182;
            opRepeatPrev=183;
            opPredMv=184;
            opBlockSplitTop1=185;
            opIntraMax=186;
            opBlockSplitBottomRight=187;
            opBlockSplitTopRight=188;
            opBlockSplitBottomLeft=189;
            opBlockSplitLeft=190;
            opBlockSplitTopLeft1=191;
            opCopyAbove=192;
            opCopyLeft=193;
            opCopyBelow=194;
            opCopyRight=195;
            opInterpVertical=196;
            opInterpLast=197;
            opDiagTopLeft=198;
            opDiagLeftLast=199;
            opBlockSplitBottomUpRight1=200;
            opDiagTopRight=201;
            opRunFirst=207;
            opIntraA=208;
            opIntraB=209;
            opIntraC=210;
            opIntraDct=211;
            opIntraE=212;
            opIntraF=213;
            opIntraG=214;
            opIntraH=215;
            opIntraMacro=216;
            opIntraJ=217;
            opIntraK=218;
            opIntraL=219;
            opIntraA5=220;
            opIntraB5=221;
            opIntraC5=222;
            opIntraD5=223;
            opIntraM=224;
            opRunLast=225;
            opRepeatFirst=231;
            opRepeatLast=242;
            opResidualVqD=243;
            opResidualVqA=244;
            opResidualCos=245;
            opIntraP1=246;
            opAverage=247;
            opCos=248;
            opAcos=249;
            opVq1=250;
            opVq2=251;
            opHcvq1=252;
            opHcvq2=253;
            opHcvq3=254;
            opHcvqAdaptive=255;
        }
    }
    private int maxOf(int a, int b){
        return a > b ? a : b;
    }
    private int minOf(int a, int b){
        return a < b ? a : b;
    }
    /**
     * Tests the lower bound first. If min exceeds max, any num below min gives min and any other
     * num gives max: clamp(7, 10, 3) is 10 and clamp(12, 10, 3) is 3.
     */
    private int clamp(int num, int min, int max){
        return num < min ? min : num > max ? max : num;
    }
    /**
     * Zeroes blockCoeffs, the all-zero state that every intra and residual decoder expects on
     * entry.
     */
    public VideoFrameDecoder() {
        for(int i=0;i<64;i++){
            blockCoeffs[i] = 0;
        }
    }

    /**
     * Must run before parseHeader and any decoding, because it fixes the opcode numbers, the frame
     * size and the buffers. For the 0x0601/0x0600 families, flag bit 0 is the alternate header,
     * bit 1 the color mode and bit 2 the key-frame bit. Key frames get outputPixels and
     * opResidualPixel 244, and other frames get pixelBuffer, pixelBufferAux and flagMap. Under the
     * 0x0503 layout every frame is a key frame and opResidualPixel is 246. setup also clears
     * lastConfig, frameCount and remainingFrames.
     */
    public void setup(int width, int height, int flag, int mode){
        this.frameMode=mode;
        selectOpcodes(this.frameMode);
        if((this.frameMode&~0xffff)==0x06010000||((this.frameMode&~0xffff)==0x06000000)){
            if((flag&1)==1){
                hasAltHeader=true;
            }else{
                hasAltHeader=false;
            }
            colorMode=(flag>>1)&1;
            keyFrame=((flag>>2)&1)==1;
            if(!keyFrame){
                pixelBuffer=new int[width*height];
                pixelBufferAux=new int[width*height];
                flagMap=new byte[(width*height)>>6];
            }else{
                // A key frame overrides bits 0 and 1 of the flag, so it never uses the alternate
                // header or color mode 1.
                hasAltHeader=false;
                colorMode=0;
                outputPixels=new short[width*height];
                opResidualPixel=244;
            }
        }else if((this.frameMode&~0xffff)==0x05030000){
            // The 0x0503 family ignores the flag argument altogether.
            hasAltHeader=false;
            colorMode=0;
            keyFrame=true;
            outputPixels=new short[width*height];
            opResidualPixel=246;
        }

        if(!keyFrame) {
            this.coeffsA = new int[10][64];
            this.coeffsB = new int[10][64];
            this.coeffsC = new int[10][64];
            this.stateA = new int[2][64];
            this.stateB = new int[2][64];
            this.stateC = new int[2][64];
        }
        if(colorMode==1) {
            scratch = new int[88];
        }
        this.width=width;
        this.height=height;
        // Two slots per 8x8 block: 64x32 pixels is 2048, and 2048>>5 gives 64 shorts for 32
        // blocks.
        this.motionVectors=new short[(width*height)>>5];
        lastConfig=0;
        frameCount=0;
        this.blockOffsets[0]=1;
        this.blockOffsets[1]=this.width;
        this.blockOffsets[2]=this.width+1;
        remainingFrames=0;
    }

    /**
     * Mode 0 replaces residualBufA with a new 4096-byte array on every call. Mode 3 reuses
     * residualBufB and residualBufC once they exist. Other modes do nothing, and in every mode
     * amount bytes starting at pos are read.
     */
    public void loadPlane(byte[] data, int pos, int amount, int mode){
        // mode 0: sample plane, mode 3: two nibble planes, mode 4: pattern blocks
        int p=0;
        if(mode==0){
            residualBufA=new byte[4096];
            for(int i=pos;i<pos+amount;i++){
                // The stored value is the byte minus 128, and decoders add 128 back: byte 200 is
                // stored as 72.
                residualBufA[p++]=(byte)(data[i]-128);
            }
        }else if(mode==3){
            if(residualBufC==null){
                residualBufC=new byte[4096];
            }
            if(residualBufB==null){
                residualBufB=new byte[4096];
            }
            for(int i=pos;i<pos+amount;i++){
                // High nibble n becomes 2n-14 (range -14..16) in residualBufC, and low nibble m
                // becomes 3m-21 (range -21..24) in residualBufB; byte 0x7A gives 0 and 9.
                residualBufC[p]=(byte)(((((data[i]>>4)&0xf)*2+114))-128);
                residualBufB[p++]=(byte)(((((data[i])&0xf)*3+107))-128);
            }
        }else if(mode==4){
            decodeBlockRows(data, pos);
        }
    }
    /**
     * Reads 512 three-byte records, 1536 bytes from pos, into lumaBuffer. Weight 0 is (x+2)*3 from
     * the first byte's top five bits, so 6..99. Weight 4 is (x-3)*2 from its low three bits, so
     * -6..8. The nibbles of the second byte give weights 1 and 2 as (n-7)*3. The nibbles of the
     * third byte give weights 3 and 5 as (n-7)*2.
     */
    private void decodeBlockRows(byte[] data, int pos){
        if(lumaBuffer==null){
            lumaBuffer=new byte[8192];
        }
        int p=0;
        int x;
        int[] weights=new int[6];
        int[] sums=new int[16];
        // each 3-byte record gives six basis weights for a 4x4 block
        for(int chunk=0;chunk < 512; chunk++){
            // A byte is sign-extended before the shift, so the & 0x1f is what limits the result to
            // the byte's top five bits; 0xff gives 31, not -1.
            x=(data[pos]>>3) & 0x1f;
            weights[0]=(x+2)*3;
            x=(data[pos]&7)-3;
            weights[4]=x<<1;
            pos++;
            x=(data[pos]>>4)&0xf;
            weights[1]=(x-7)*3;
            x=(data[pos]&0xf);
            weights[2]=(x-7)*3;
            pos++;
            x=(data[pos]>>4)&0xf;
            weights[3]=(x-7)<<1;
            x=(data[pos]&0xf);
            weights[5]=(x-7)<<1;
            pos++;
            for(int i1=0;i1<6;i1++){
                // A zero weight skips its 16 multiplications. sums collects the weighted total for
                // each of the 16 raster positions.
                if(weights[i1]!=0) {
                    for (int i2 = 0; i2 < 16; i2++) {
                        sums[i2] += weights[i1] * basisTable[i1][i2];
                    }
                }
            }
            for(int i1=0; i1<16; i1++){
                // Rounds sums/65536 to the nearest level and clamps it to 0..15. A sum of 327680
                // gives (327680+16384)>>15 = 10, then (10+1)>>1 = 5.
                int level=maxOf(0, minOf(15, (((sums[i1] + 16384)>>15)+1)>>1));
                lumaBuffer[p+zigzagOrder[i1]]=(byte)level;
                // Cleared here so that the next record starts again from zero.
                sums[i1]=0;
            }
            p+=16;
        }
    }

    /**
     * Splits one packet into the cursors the frame decoders read, and returns the frame count. The
     * first byte's high nibble plus one gives the count, 1..16, and headerPos points just after
     * that byte. After 2*count+2 more bytes and one further byte comes a 16-bit little-endian size
     * for the opcode stream, which starts at dataPos. Example: a first byte 0x20 at p gives 3
     * frames, size bytes at p+10 and p+11, and dataPos = p+12.
     */
    public int parseHeader(byte[] data, int pos, int length){
        this.remainingFrames=0;
        this.inputData=data;
        int headerFlags=data[pos++]&0xff;
        this.remainingFrames=((headerFlags>>4)&0xf)+1;
        this.headerPos=pos;
        pos+=2*this.remainingFrames+2;
        int reserved=data[pos++]&0xff;
        int skip=data[pos++]&0xff;
        skip|=(data[pos++]&0xff)<<8;
        this.dataPos=pos;
        this.secondaryPos=this.dataPos+skip;

        // count the config bytes announced by the high nibble of each frame flag
        int flagPos=this.secondaryPos;
        // Example: two frames with flag bytes 0xF0 and 0x30 announce 4+2 = 6 config bytes, so
        // coeffPos starts 6 bytes after symbolPos.
        int symbolFrameBytes=0;
        int frameFlag;
        for(int i=0;i<this.remainingFrames;i++){
            frameFlag=this.inputData[flagPos++]&0xff;
            frameFlag=frameFlag>>4;
            for(int i2=0;i2<4;i2++){
                if((frameFlag&1)==1){
                    symbolFrameBytes++;
                }
                frameFlag=frameFlag>>1;
            }
        }
        // The opcode stream ends where the flag bytes begin. The config bytes follow the flags,
        // and the block payload follows the config bytes.
        this.dataEnd=this.secondaryPos;
        this.symbolPos=flagPos;
        this.coeffPos=flagPos+symbolFrameBytes;
        this.headerParsed=true;
        return this.remainingFrames;
    }
    /**
     * Returns the live output array itself. Each later decode overwrites it in place.
     */
    public short[] getPixels(){
        return this.outputPixels;
    }

    public int[] getPixelBuffer(){
        return this.pixelBuffer;
    }

    /**
     * Combines three candidate vectors and treats (0,0) as absent. With three present it takes the
     * per-component median, with two it averages them, and with one it returns that one; with none
     * it returns a[1], which is zero. It may replace entries of a and swap components between a[1]
     * and a[2], so callers pass a scratch array.
     */
    private short[] medianPredict(short[][] a){
        int c=3;
        short[] b=new short[2];
        if(a[2][0]==0 && a[2][1]==0){
            c--;
        }
        if(a[0][0]==0 && a[0][1]==0){
            if(c==2){
                return a[1];
            }
            a[0]=a[2];
            c--;
        }
        if(a[1][0]==0 && a[1][1]==0){
            if(c==2){
                return a[0];
            }
            a[1]=a[2];
            c--;
        }
        short s;
        switch(c) {
            case 2:
                // Integer division truncates toward zero, so 3 and -6 average to -1.
                b[0]=(short)((a[0][0] + a[1][0]) / 2);
                b[1]=(short)((a[0][1] + a[1][1]) / 2);
                return b;
            case 3:
                // Orders a[1] and a[2] in this component, then clamps a[0] into their range, which
                // leaves the middle of the three. For x components 9, 1 and 7, a[0] = 9 lies above
                // 7, so the result is 7.
                if(a[1][0]>a[2][0]){
                    s = a[1][0];
                    a[1][0] = a[2][0];
                    a[2][0] = s;
                }
                if(a[0][0] < a[1][0]){
                    b[0] = a[1][0];
                }else if(a[0][0] > a[2][0]){
                    b[0] = a[2][0];
                }else {
                    b[0] = a[0][0];
                }
                if(a[1][1]>a[2][1]){
                    s = a[1][1];
                    a[1][1] = a[2][1];
                    a[2][1] = s;
                }
                if(a[0][1] < a[1][1]){
                    b[1] = a[1][1];
                }else if(a[0][1] > a[2][1]){
                    b[1] = a[2][1];
                }else {
                    b[1] = a[0][1];
                }
                return b;
            default:
                return b;
        }
    }
    /**
     * Shifts mv so that the source position 2*x+mv, in half pixels, stays within
     * 0..2*(width-range), and does the same vertically. Example: width 64, x 56 and mv[0] 4 give
     * 116, which is above 2*56 = 112, so mv[0] becomes 0.
     */
    private void clampVector(int x, int y, int mv[], int range){
        int a = 2*x+mv[0];
        if(a<0){
            mv[0] -= a;
        }else if(a>2*(width-range)){
            mv[0] -= a-2*(width-range);
        }
        a = 2*y+mv[1];
        if(a<0){
            mv[1] -= a;
        }else if(a>2*(height-range)){
            mv[1] -= a-2*(height-range);
        }
    }
    /**
     * Predicts a block's vector from slots already written in motionVectors. index is the block's
     * even slot, and stride = width/4 slots make one block row. Block 0 gets (0,0), and the rest
     * of the first row copies the previous block. The first and last block of later rows copy the
     * block above. All other blocks take medianPredict of the previous block, the block above and
     * the block above on the not-yet-decoded side. The result is clamped for an 8x8 source.
     */
    private void predictMotion(int x, int y, int index, int[] mv){
        short[][] mvPred = new short[3][2];
        short[] median;
        int stride = 2*width/8;
        int a = 0;
        if(index==0){
            mv[0]=0;
            mv[1]=0;
            return;
        }
        // rows are walked in alternating directions
        if(((index/stride)%2)==0) {
            // On even rows the previous block is two slots back (a = -2), so index-stride-a is the
            // block above and to the right. Odd rows run right to left and mirror this.
            a = -2;
        }else{
            a = 2;
        }
        if(index<stride){
            mv[0] = motionVectors[index+a];
            mv[1] = motionVectors[index+a+1];
        }else if(index%stride!=0 && index%stride!=stride-2){
            mvPred[0][0] = motionVectors[index+a];
            mvPred[0][1] = motionVectors[index+a+1];
            mvPred[1][0] = motionVectors[index-stride];
            mvPred[1][1] = motionVectors[index-stride+1];
            mvPred[2][0] = motionVectors[index-stride-a];
            mvPred[2][1] = motionVectors[index-stride-a+1];
            median = medianPredict(mvPred);
            mv[0] = median[0];
            mv[1] = median[1];
        }else{
            mv[0] = motionVectors[index-stride];
            mv[1] = motionVectors[index-stride+1];
        }
        clampVector(x, y, mv, 8);
        // A source half a pixel inside either clamp limit is moved onto the limit. 2x+mv == 1
        // becomes 0, and 2x+mv == 2*(width-8)-1 becomes 2*(width-8).
        if(2*x+mv[0]==1){
            mv[0]--;
        }else if(2*x+mv[0]==2*width-1-16){
            mv[0]++;
        }
        if(2*y+mv[1]==1){
            mv[1]--;
        }else if(2*y+mv[1]==2*height-1-16){
            mv[1]++;
        }
    }
    /**
     * When any of flag bits 7..4 is set, builds a 32-bit config word, with bit 7 choosing the top
     * byte and bit 4 the lowest. One data byte is read for each set bit, and the word is passed to
     * setConfig. Returns the number of bytes read, which decodeFrame adds to symbolPos. A flag
     * with a clear high nibble reads nothing and leaves the tables unchanged.
     */
    private int readConfig(byte[] data, int pos, int flags){
        int count=0;
        int config=0;
        int shift=24;
        if((flags&0xf0)!=0){
            for (int bit = 7; bit >= 4; bit--) {
                if (((flags >> bit) & 1) == 1) {
                    config |= (data[pos++] & 0xff) << shift;
                    count += 1;
                } else {
                    config |= this.lastConfig & 0xff << shift;
                }
                shift -= 8;
            }
            this.setConfig(config);
        }
        return count;
    }

    /**
     * Rebuilds pixelTableA and pixelTableB from the word's eight nibbles. Nibbles 0..3 give bounds
     * a1..a4 = n*16+8-128, so 0 gives -120 and 15 gives 120; nibbles 4..7 give limits e1..e4 =
     * n*16+16, in 16..256. The axis with the larger range is stepped 16 times from its low bound.
     * At each step, the other axis is stepped 16 times across the span [xb, xc] that the limits
     * allow.
     */
    private void setConfig(int v){
        if(v==lastConfig){
            return;
        }
        int bitNibble[]=new int[8];

        bitNibble[0] = (v>>28)&0xf;
        bitNibble[1] = (v>>24)&0xf;
        bitNibble[2] = (v>>20)&0xf;
        bitNibble[3] = (v>>16)&0xf;
        bitNibble[4] = (v>>12)&0xf;
        bitNibble[5] = (v>>8)&0xf;
        bitNibble[6] = (v>>4)&0xf;
        bitNibble[7] = v&0xf;
        this.steepEdge = this.maxOf(bitNibble[0] - bitNibble[1], bitNibble[2] - bitNibble[3]) > 6;
        int a1=bitNibble[0]*16 + 8 - 128;
        int a2=bitNibble[1]*16 + 8 - 128;
        int a3=bitNibble[2]*16 + 8 - 128;
        int a4=bitNibble[3]*16 + 8 - 128;
        int e1=bitNibble[4]*16 + 16;
        int e2=bitNibble[5]*16 + 16;
        int e3=bitNibble[6]*16 + 16;
        int e4=bitNibble[7]*16 + 16;
        int f1=1;
        int f2=1;
        int swap;
        // Taken before any mirroring, so the steepEdge ramp runs from a2 toward a1 as configured.
        // With a1 = 120 and a2 = -120, deltaX is 240, and a sample of 128 maps to -120 +
        // ((240*128+128)>>8) = 0.
        this.baseX = a2;
        this.baseY = a4;
        this.deltaX = a1 -a2;
        this.deltaY = a3 -a4;
        // If a pair's midpoint is negative (a2 < -a1), the pair is mirrored and its sign f1 or f2
        // is reapplied when values are stored. The limits are swapped in pairs to match, so the
        // loops only handle ranges centred at or above zero.
        if(a2< -a1){
            f1=-1;
            swap=a2;
            a2=-a1;
            a1=-swap;
            swap=e1;
            e1=e3;
            e3=swap;
            swap=e4;
            e4=e2;
            e2=swap;
        }
        if(a4< -a3){
            f2=-1;
            swap=a4;
            a4=-a3;
            a3=-swap;
            swap=e1;
            e1=e2;
            e2=swap;
            swap=e4;
            e4=e3;
            e3=swap;
        }
        int xa,xb,xc,increment;
        if (a3 - a4 > a1 - a2) {
            // Sixteen steps cover the range: a1 = 120 and a2 = -120 give (240+7)/15 = 16, so xa
            // runs -120, -104, ... up to 120.
            increment = (a1 - a2 + 7) / 15;
            for (int i = 0; i< 16; i++){
                xa = a2 + i * increment;
                // xb and xc bound the other axis at this xa. Near the ends they come from the e
                // limits, and in between they are a4 and a3.
                if (xa < -a4 - e4){
                    xb = -xa - e4;
                }else if (xa < a4 + e2){
                    xb = a4;
                }else{
                    xb = xa - e2;
                }
                if (xa < a3 - e3){
                    xc = xa + e3;
                }else if (xa < e1 - a3){
                    xc = a3;
                }else{
                    xc = e1 - xa;
                }
                // At least 1, so even a narrow span advances. Steps that pass xc are clamped back
                // to xc.
                int bigInc = maxOf(1, (xc - xb + 7) / 15);
                for (int j = 0; j < 16; j++){
                    // This branch stores at [i][j] and the other at [j][i]. Either way the first
                    // index follows the nibble 0/1 axis and the second the nibble 2/3 axis, and
                    // only the outer loop's axis gets the fixed 16-step increment.
                    this.pixelTableA[i][j] = (byte)clamp(f1 * xa,-128,127);
                    this.pixelTableB[i][j] = (byte)(f2 * clamp(xb + j * bigInc, xb, xc));
                }
            }
        }else{
            increment = (a3 - a4 + 7) / 15;
            for (int i = 0; i< 16; i++){
                xa = a4 + i * increment;
                if (xa < -a2 - e4){
                    xb = -xa - e4;
                }else if (xa < a2 + e3){
                    xb = a2;
                }else{
                    xb = xa - e3;
                }
                if (xa < a1 - e2){
                    xc = xa + e2;
                }else if (xa < e1 - a1){
                    xc = a1;
                }else{
                    xc = e1 - xa;
                }
                int bigInc = maxOf(1, (xc - xb + 7) / 15);
                for (int j = 0; j < 16; j++){
                    this.pixelTableA[j][i] = (byte)(f1 * clamp(xb + j * bigInc, xb, xc));
                    this.pixelTableB[j][i] = (byte)clamp(f2 * xa,-128,127);
                }
            }
        }
        // Recorded only after both tables are complete, so passing the same word next time skips
        // the rebuild.
        lastConfig=v;
    }

    /**
     * Decodes the packet's next frame from four fields, and parseHeader must have run for this
     * packet. It reads a 4-byte little-endian code from headerPos, the flag byte from secondaryPos
     * and any config bytes from symbolPos, then the blocks. Each cursor advances, so the next call
     * reads the next frame's fields.
     */
    private void decodeFrame(){
        frameCode = inputData[this.headerPos++] & 0xff;
        frameCode |= (inputData[this.headerPos++] & 0xff) << 8;
        frameCode |= (inputData[this.headerPos++] & 0xff) << 16;
        frameCode |= (inputData[this.headerPos++] & 0xff) << 24;
        int frameFlag=inputData[this.secondaryPos++]&0xff;
        this.symbolPos+=readConfig(this.inputData, this.symbolPos, frameFlag);
        renderFrame();
        this.frameCount++;
        this.remainingFrames--;
    }
    /**
     * Decodes every 8x8 block of outputPixels in place; i is the block's x and j its slot in
     * motionVectors. An opcode byte is read for each block unless a run continues. Run and repeat
     * codes resolve to a base opcode and a length. The opcode is dispatched to a motion copy, a
     * spatial fill or an intra decoder. For a block outside a run, one residual opcode may follow.
     * Payload bytes come from coeffPos and opcode bytes from dataPos.
     */
    private void renderFrame(){
        int[] mv=new int[2];
        short op=0;
        int nextOp=1;
        int dir=1;
        int i;
        int j;
        this.prevMode=this.opRepeatPrev;
        this.runCount=0;
        short[] out= this.outputPixels;

        // 8x8 blocks, rows walked in alternating directions
        for(int y=0;y<height;y+=8){
            // Odd rows start at the right edge. For width 64, i = 56 and j = row start + (56>>2) =
            // row start + 14, the last block's slot.
            if(dir==1){
                i=0;
                j=(y*width)>>5;
            }else{
                i=width-8;
                j=((y*width)>>5)+(i>>2);
            }
            for(int x=0;x<width;x+=8){
                // While a run continues nextOp is 0, so op keeps its previous value. Once dataPos
                // reaches dataEnd no more bytes are read, and op is reused.
                if(nextOp==1 && (this.dataPos< this.dataEnd)){
                    op=(short)(inputData[this.dataPos++]&0xff);
                }
                nextOp=1;
                mv[0]=0;
                mv[1]=0;
                // A run opcode maps to its base opcode by subtracting opRunFirst - opRepeatPrev,
                // and its length comes from the next opcode byte. In the 0x0601 layout, op 201
                // becomes 184 and a length byte of 220 gives 220-217+2 = 5.
                if(op >= this.opRunFirst && op <= this.opRunLast) {
                    runCount=(inputData[this.dataPos++]&0xff) - this.opRepeatFirst + 2;
                    op -= (this.opRunFirst - this.opRepeatPrev);
                    this.prevMode=op;
                }else if(op >= this.opRepeatFirst && op <= this.opRepeatLast) {
                    runCount=op - this.opRepeatFirst + 2;
                    op = this.prevMode;
                }
                // runCount is decreased only by the repeat-previous, predicted-vector and spatial
                // branches below.
                if(this.runCount>1){
                    nextOp=0;
                    this.singleRun=false;
                }else{
                    this.singleRun=true;
                }
                if(op<=this.opIntraMax){
                    if(op == this.opRepeatPrev) {
                        // block unchanged
                        this.runCount--;
                    }else if(op <= this.opMvTableEnd){
                        // Codes 0..120 form an 11x11 grid of half-pixel vectors from -5 to 5: op
                        // 60 gives (0,0) and op 0 gives (-5,-5).
                        mv[0]=(op-this.opMvZero)/11 - 5;
                        mv[1]=(op-this.opMvZero)%11 - 5;
                        copyBlockMotion(i,y,i,y,mv,8,out,width,height, this.outputPixels,width,height,colorMode);
                    }else if(op <= this.opMvTableLimit){
                        // The payload byte's top bit moves the x range from 0..60 to -60..0, and
                        // its low seven bits minus 60 give y. Op 131 with byte 0x85 gives x =
                        // 10-60 = -50 and y = 5-60 = -55.
                        mv[0]=op-this.opMvTableBase - 60*((inputData[this.coeffPos]&0xff)>>7);
                        mv[1]=(inputData[this.coeffPos]&0x7f) - 60;
                        this.coeffPos++;
                        copyBlockMotion(i,y,i,y,mv,8,out,width,height, this.outputPixels,width,height,colorMode);
                    }else if(op == this.opMvExplicit){
                        // Two payload bytes minus 128 give x and y in -128..127 half pixels.
                        mv[0]=(inputData[this.coeffPos++]&0xff)-128;
                        mv[1]=(inputData[this.coeffPos++]&0xff)-128;
                        copyBlockMotion(i,y,i,y,mv,8,out,width,height, this.outputPixels,width,height,colorMode);
                    }else if(op == this.opPredMv){
                        predictMotion(i,y,j,mv);
                        // A predicted zero vector leaves the block's pixels as they are.
                        if(!(mv[0]==0 && mv[1]==0)){
                            copyBlockMotion(i,y,i,y,mv,8,out,width,height, this.outputPixels,width,height,colorMode);
                        }
                        this.runCount--;
                    }
                }else if(op <= this.opDiagTopRight){
                    // Spatial codes fill the block from pixels around it, so they depend on
                    // neighbours that already hold this frame's data.
                    if(op == this.opCopyAbove || op == this.opCopyBelow ) {
                        copyAbove(i,y,op,this.outputPixels);
                    }else if(op == this.opCopyLeft || op == this.opCopyRight ) {
                        copyLeft(i,y,op,this.outputPixels);
                    }else if(op <= this.opInterpLast ) {
                        blendEdges(i,y,op,this.outputPixels);
                    }else if(op <= this.opDiagLeftLast ) {
                        blendDiagonalA(i,y,op,this.outputPixels);
                    }else if(op <= this.opDiagTopRight ) {
                        blendDiagonalB(i,y,op,this.outputPixels);
                    }
                    this.runCount--;
                }else if(op>=this.opAverage){
                    if(op == this.opAverage ) {
                        this.coeffPos+=decodeDcBlock(i,y,inputData,this.coeffPos, this.outputPixels);
                    }else if(op == this.opVq1 || op == this.opHcvq1 || (op==this.opHcvqAdaptive && (inputData[this.coeffPos]&0x3)==0) ) {
                        this.coeffPos+=decodeSplitBlock(i,y,op,inputData,this.coeffPos, this.outputPixels);
                    }else if(op == this.opVq2 || op == this.opHcvq2 || op == this.opHcvq3
                    || (op==this.opHcvqAdaptive && (inputData[this.coeffPos]&0x3)!=0)) {
                        this.coeffPos+=decodeMacroBlock(i,y,op,inputData,this.coeffPos, this.outputPixels);
                    }else if(op == this.opCos || op == this.opAcos ) {
                        // The same two opcodes go to decodeIntraBlock in the 0x0601 family and to
                        // decodeIntraDct in the 0x0503 family. In the 0x0600 family neither is
                        // called.
                        if((frameMode&~0xffff)==0x06010000) {
                            this.coeffPos += decodeIntraBlock(i,y,op,inputData,this.coeffPos, this.outputPixels);
                        }else if((frameMode&~0xffff)==0x05030000){
                            this.coeffPos += decodeIntraDct(i,y,op,inputData,this.coeffPos, this.outputPixels);
                        }
                    }
                }
                // optional residual applied on top of a single block
                if((this.dataPos< this.dataEnd) && this.singleRun){
                    // The byte is consumed only when it matches one of the three residual codes;
                    // otherwise it stays in place as the next block's opcode.
                    op=(short)(inputData[this.dataPos]&0xff);
                    if(op == this.opResidualCos){
                        this.dataPos++;
                        this.coeffPos+=decodeDctBlock(i,y,inputData,this.coeffPos, this.outputPixels);
                    }else if(op == this.opResidualVqD || op == this.opResidualVqA){
                        this.dataPos++;
                        this.coeffPos+=decodeQuadBlock(i,y,op,inputData,this.coeffPos, this.outputPixels);
                    }else if(op == this.opResidualPixel){
                        this.dataPos++;
                        this.coeffPos+=decodePixelResidual(i,y,inputData,this.coeffPos, this.outputPixels);
                    }
                }
                //commit motion vectors
                motionVectors[j] = (short)mv[0];
                // Non-motion blocks store (0,0) here, and medianPredict treats that as an absent
                // candidate.
                motionVectors[j+1] = (short)mv[1];
                i += 8 * dir;
                j += 2 * dir;
            }
            dir *= -1;
        }
    }
    /**
     * Fills the whole 8x8 block with one color and returns the payload bytes used. The payload is
     * a luma byte plus either two chroma bytes when steepEdge is set or one table-index byte, so 3
     * or 2 bytes.
     */
    private int decodeDcBlock(int x, int y, byte[] data, int dataPos, short[] out){
        int outLine=(y*this.width)+x;
        int p=dataPos;

        int luma=data[p++]&0xff;
        int c0;
        int c1;
        if(this.steepEdge){
            c0 = (data[p++]&0xff) - 128;
            c1 = (data[p++]&0xff) - 128;
        }else{
            // The high nibble is the table row: byte 0xc2 reads pixelTableA[12][2] and
            // pixelTableB[12][2]. The & 0xf keeps a negative byte's shift in range.
            int row=(data[p] >> 4) & 0xf;
            int col=data[p++] & 0xf;
            c0 = this.pixelTableA[row][col];
            c1 = this.pixelTableB[row][col];
        }
        // With luma 128, c0 0 and c1 10, yuvToArgb returns 0xff8e7980. The packing below keeps the
        // top nibble of each channel, giving 0xf878.
        int v = yuvToArgb(luma, c0, c1,true);
        // pack to 4 bits per channel
        short col = (short) (0xf000 | ((v >> 12) & 0xf00) | ((v >> 8) & 0xf0) | ((v >> 4) & 0xf));
        for (int yL = 0; yL < 8; yL++) {
            for (int xL = 0; xL < 8; xL++) {
                out[outLine+xL] = col;
            }
            outLine+=this.width;
        }
        return p-dataPos;
    }

    /**
     * Decodes an 8x8 block as four 4x4 quadrants that share one u/v pair, and returns the payload
     * length. The selector is 0 for opVq1 and 60 (0x3c, all four bits) for opHcvq1; opHcvqAdaptive
     * reads it from the payload. Its bits 0x20, 0x10, 0x08 and 0x04 mark pattern quadrants, each
     * needing two nibble bytes beyond the one index byte that every quadrant has. The block's
     * first pixel goes through yuvToArgb, and every other pixel shifts that color by its luma
     * difference.
     */
    private int decodeSplitBlock(int x, int y,  short opCode, byte[] data, int dataPos, short[] out){
        int pos=dataPos;
        int patternBase=0;
        int sampleIndex=0;
        int baseLuma=0;
        int baseColor=0;
        int first=1;
        int length=4;
        byte[][] bytePointers= new byte[][]{
                new byte[0],
                new byte[0],
                new byte[0],
                new byte[0]
        };
        byte b0=0;
        if (opCode==this.opVq1){
            b0=0;
        }else if(opCode==this.opHcvq1){
            b0=60;
        }else if(opCode==this.opHcvqAdaptive) {
            b0=data[dataPos];
            length++;
            pos++;
        }
        int bit=0x20;
        for(int i2=0;i2<4;i2++){
            if((b0&bit)!=0){
                bytePointers[i2]=this.lumaMask;
                length+=2;
            }else{
                bytePointers[i2]=this.residualBufA;
            }
            bit>>=1;
        }
        // Example: an adaptive selector of 0x30 marks the first two quadrants as patterns. length
        // is then 4+1+2+2 = 9, u and v are read at dataPos+9 and dataPos+10, and the method
        // returns 11.
        int u=(data[dataPos+length]&0xff)-128;
        int v=(data[dataPos+length+1]&0xff)-128;
        length+=2;
        for(int blockRow=0;blockRow<2;blockRow++){
            for(int blockCol=0;blockCol<2;blockCol++){
                byte[] src=bytePointers[blockCol+blockRow*2];
                int outLine=((y+blockRow*4)*this.width)+(x+blockCol*4);
                if(src==this.residualBufA){
                    // A sample quadrant takes 16 consecutive samples from residualBufA, four per
                    // 2x2 cell, in the order top-left, right, below, below-right.
                    sampleIndex=(data[pos++]&0xff)*16;
                }else{
                    // A pattern quadrant starts at pattern*256. Each cell adds its nibble times 4,
                    // the low nibble for the left cell and the high nibble for the right, and each
                    // cell row uses one nibble byte.
                    patternBase=(data[pos++]&0xff)*16*16;
                }
                for(int row=0;row<2;row++){
                    for(int col=0;col<2;col++){
                        if(src==this.lumaMask){
                            sampleIndex=patternBase+((data[pos]>>(4*col))&0xf)*4;
                        }
                        if(first!=0){
                            if(src==this.lumaMask){
                                // Pattern position s reads residualBufA[4*(s/64) + s%4] plus
                                // detailOffsets[s%64], clamped to -128..127; the two index
                                // expressions reduce to these.
                                int sample=residualBufA[((sampleIndex>>4)&~3)+sampleIndex%4]+detailOffsets[sampleIndex%4+(((sampleIndex>>2)%16)<<2)];
                                if(sample<-128){
                                    sample=-128;
                                }else if(sample>127){
                                    sample=127;
                                }
                                sampleIndex++;
                                baseLuma=sample+128;
                            }else{
                                baseLuma=src[sampleIndex++]+128;
                            }
                            baseColor=yuvToArgb(baseLuma,u,v,true);
                            out[outLine]=(short)(0xf000|((baseColor>>12)&0xf00)|((baseColor>>8)&0xf0)|((baseColor>>4)&0xf));
                            // first is cleared only once per block, so all 64 pixels derive from
                            // this one base luma and color.
                            first=0;
                        }else{
                            int diff;
                            if(src==this.lumaMask){
                                int sample=residualBufA[((sampleIndex>>4)&~3)+sampleIndex%4]+detailOffsets[sampleIndex%4+(((sampleIndex>>2)%16)<<2)];
                                if(sample<-128){
                                    sample=-128;
                                }else if(sample>127){
                                    sample=127;
                                }
                                sampleIndex++;
                                diff=sample+128-baseLuma;
                            }else{
                                diff=src[sampleIndex++]+128-baseLuma;
                            }
                            // The luma difference is added to all three 8-bit channels of the
                            // unpacked color at once. Base 0xff808080 with diff +16 gives
                            // 0xff909090, and with -16 gives 0xff707070.
                            int sign=diff<0?-1:1;
                            int mag=sign*diff;
                            int color=baseColor+sign*(mag<<16|mag<<8|mag);
                            out[outLine]=(short)(0xf000|((color>>12)&0xf00)|((color>>8)&0xf0)|((color>>4)&0xf));
                        }
                        for(int i7=0;i7<3;i7++){
                            int diff;
                            if(src==this.lumaMask){
                                int sample=residualBufA[((sampleIndex>>4)&~3)+sampleIndex%4]+detailOffsets[sampleIndex%4+(((sampleIndex>>2)%16)<<2)];
                                if(sample<-128){
                                    sample=-128;
                                }else if(sample>127){
                                    sample=127;
                                }
                                sampleIndex++;
                                diff=sample+128-baseLuma;
                            }else{
                                diff=src[sampleIndex++]+128-baseLuma;
                            }
                            int sign=diff<0?-1:1;
                            int mag=sign*diff;
                            int color=baseColor+sign*(mag<<16|mag<<8|mag);
                            out[outLine+blockOffsets[i7]]=(short)(0xf000|((color>>12)&0xf00)|((color>>8)&0xf0)|((color>>4)&0xf));
                        }
                        outLine+=2;
                        if(src==this.lumaMask){
                            // Pattern positions advance by 64 per cell, so each cell of a quadrant
                            // reads its own 64-position window.
                            patternBase+=64;
                        }
                    }
                    // Moves from the end of a cell row, 4 pixels right of the quadrant's left
                    // edge, to the start of the next cell row two lines down.
                    outLine+=2*this.width-4;
                    if(src==this.lumaMask){
                        pos++;
                    }
                }
            }
        }
        return length;
    }
    /**
     * Like decodeSplitBlock, but with chroma per 2x2 cell, so every cell's first pixel gets its
     * own yuvToArgb call. The selector is 2 for opVq2, 0x3e for opHcvq2, 0x3f for opHcvq3 or a
     * payload byte for opHcvqAdaptive. Bits 0x20..0x04 mark pattern quadrants as before, and bit 0
     * picks the chroma layout. With bit 0 clear, one index byte each for u and v selects 16
     * residualBufA samples, one per cell. With it set, u and v each take a pattern byte and two
     * nibble bytes. The return adds 2 or 6 chroma bytes.
     */
    private int decodeMacroBlock(int x, int y, short opCode, byte[] data, int dataPos, short[] out){
        int pos=dataPos;
        int patternBase=0;
        int uIndex=0;
        int vIndex=0;
        int sampleIndex=0;
        int uSample=0;
        int vSample=0;
        int u=0;
        int v=0;
        int length=4;
        byte[][] bytePointers= new byte[][]{
            new byte[0],
            new byte[0],
            new byte[0],
            new byte[0]
        };
        byte b0=0;
        if (opCode==this.opVq2){
            b0=2;
        }else if(opCode==this.opHcvq2){
            b0=0x3e;
        }else if(opCode==this.opHcvq3) {
            b0=0x3f;
        }else if(opCode==this.opHcvqAdaptive) {
            b0=data[dataPos];
            length++;
            pos++;
        }
        int bit=32;
        for(int i2=0;i2<4;i2++){
            if((b0&bit)!=0) {
                bytePointers[i2] = this.lumaMask;
                length += 2;
            }else{
                bytePointers[i2]=this.residualBufA;
            }
            bit>>=1;
        }
        int chromaMode;
        if((b0&1)!=0){
            chromaMode=3;
        }else{
            chromaMode=2;
        }
        if(chromaMode==2){
            uIndex=(data[dataPos+length]&0xff)*16;
            vIndex=(data[dataPos+length+1]&0xff)*16;
        }else if(chromaMode==3){
            uIndex=(data[dataPos+length]&0xff)*16*16;
            // Layout with bit 0 set: u pattern byte at length, u nibble bytes at length+1 and
            // length+2, v pattern byte at length+3, and v nibble bytes at length+4 and length+5,
            // one nibble byte per quadrant row.
            vIndex=(data[dataPos+length+3]&0xff)*16*16;
        }
        for(int blockRow=0;blockRow<2;blockRow++){
            for(int blockCol=0;blockCol<2;blockCol++){
                byte[] src=bytePointers[blockCol+blockRow*2];
                int outLine=((y+blockRow*4)*this.width)+(x+blockCol*4);
                if(src==this.residualBufA){
                    sampleIndex=(data[pos++]&0xff)*16;
                }else{
                    patternBase=(data[pos++]&0xff)*16*16;
                }
                if(chromaMode==3){
                    uSample=uIndex+((data[dataPos+length+1+blockRow]>>(4*blockCol))&0xf)*4;
                    vSample=vIndex+((data[dataPos+length+4+blockRow]>>(4*blockCol))&0xf)*4;
                }
                for(int row=0;row<2;row++){
                    for(int col=0;col<2;col++){
                        if(src==this.lumaMask){
                            sampleIndex=patternBase+((data[pos]>>(4*col))&0xf)*4;
                        }
                        if(chromaMode==2){
                            // A chroma sample s in 0..255 either follows the linear ramps or uses
                            // its top four bits as a table index: samples 255 and 0 read
                            // pixelTableA[15][0] and pixelTableB[15][0].
                            if(this.steepEdge){
                                u=this.baseX+((this.deltaX*(residualBufA[uIndex++]+128)+128)>>8);
                                v=this.baseY+((this.deltaY*(residualBufA[vIndex++]+128)+128)>>8);
                            }else{
                                int tableRow=(residualBufA[uIndex++]+128)>>4;
                                int tableCol=(residualBufA[vIndex++]+128)>>4;
                                u=this.pixelTableA[tableRow][tableCol];
                                v=this.pixelTableB[tableRow][tableCol];
                            }
                        }else if(chromaMode==3){
                            if(this.steepEdge){
                                int uDetail=residualBufA[((uSample>>4)&~3)+uSample%4]+detailOffsets[uSample%4+(((uSample>>2)%16)<<2)];
                                if(uDetail<-128){
                                    uDetail=-128;
                                }else if(uDetail>127){
                                    uDetail=127;
                                }
                                uSample++;
                                u=this.baseX+((this.deltaX*(uDetail+128)+128)>>8);
                                int vDetail=residualBufA[((vSample>>4)&~3)+vSample%4]+detailOffsets[vSample%4+(((vSample>>2)%16)<<2)];
                                if(vDetail<-128){
                                    vDetail=-128;
                                }else if(vDetail>127){
                                    vDetail=127;
                                }
                                vSample++;
                                v=this.baseY+((this.deltaY*(vDetail+128)+128)>>8);
                            }else{
                                int uDetail=residualBufA[((uSample>>4)&~3)+uSample%4]+detailOffsets[uSample%4+(((uSample>>2)%16)<<2)];
                                if(uDetail<-128){
                                    uDetail=-128;
                                }else if(uDetail>127){
                                    uDetail=127;
                                }
                                uSample++;
                                int tableRow=(uDetail+128)>>4;
                                int vDetail=residualBufA[((vSample>>4)&~3)+vSample%4]+detailOffsets[vSample%4+(((vSample>>2)%16)<<2)];
                                if(vDetail<-128){
                                    vDetail=-128;
                                }else if(vDetail>127){
                                    vDetail=127;
                                }
                                vSample++;
                                int tableCol=(vDetail+128)>>4;
                                u=this.pixelTableA[tableRow][tableCol];
                                v=this.pixelTableB[tableRow][tableCol];
                            }
                        }
                        int luma;
                        if(src==this.lumaMask){
                            int sample=residualBufA[((sampleIndex>>4)&~3)+sampleIndex%4]+detailOffsets[sampleIndex%4+(((sampleIndex>>2)%16)<<2)];
                            if(sample<-128){
                                sample=-128;
                            }else if(sample>127){
                                sample=127;
                            }
                            sampleIndex++;
                            luma=sample+128;
                        }else{
                            luma=src[sampleIndex++]+128;
                        }
                        // Each cell's first pixel is converted on its own, so luma differences
                        // only carry across the other three pixels of that cell.
                        int color=yuvToArgb(luma,u,v,true);
                        out[outLine]=(short)(0xf000|((color>>12)&0xf00)|((color>>8)&0xf0)|((color>>4)&0xf));
                        for(int k=0;k<3;k++){
                            int diff;
                            if(src==this.lumaMask){
                                int sample=residualBufA[((sampleIndex>>4)&~3)+sampleIndex%4]+detailOffsets[sampleIndex%4+(((sampleIndex>>2)%16)<<2)];
                                if(sample<-128){
                                    sample=-128;
                                }else if(sample>127){
                                    sample=127;
                                }
                                sampleIndex++;
                                diff=sample+128-luma;
                            }else{
                                diff=src[sampleIndex++]+128-luma;
                            }
                            int sign=diff<0?-1:1;
                            int mag=sign*diff;
                            int pixel=color+sign*(mag<<16|mag<<8|mag);
                            out[outLine+blockOffsets[k]]=(short)(0xf000|((pixel>>12)&0xf00)|((pixel>>8)&0xf0)|((pixel>>4)&0xf));
                        }
                        outLine+=2;
                        if(src==this.lumaMask){
                            patternBase+=64;
                        }
                    }
                    outLine+=2*this.width-4;
                    if(src==this.lumaMask){
                        pos++;
                    }
                }
                // Each quadrant moves both chroma planes on to the next 64-position pattern
                // window.
                if(chromaMode==3){
                    uIndex+=64;
                    vIndex+=64;
                }
            }
        }
        if(chromaMode==1){
            return length+1;
        }
        if(chromaMode==2){
            return length+2;
        }
        return length+6;
    }
    /**
     * Builds an 8x8 luma block in blockCoeffs from a base value and up to eight coded terms,
     * writes it with writeCosineBlock, and returns the bytes used. Byte 0 holds the flags. Its bit
     * 0 chooses one u/v pair (two bytes minus 128) over two index bytes into residualBufA, and
     * bits 7..1 select terms. Byte 3 is the luma byte, and the 4-bit term codes follow it, each
     * byte read high nibble first.
     */
    private int decodeIntraBlock(int x, int y, short mode, byte[] data, int dataPos, short[] out){
        int pos=dataPos;
        int uIndex=0;
        int vIndex=0;
        int u1=0;
        int v1=0;
        int flatChroma=(data[pos++]&1)==1?1:0;

        if(flatChroma!=0){
            u1=(data[pos++]&0xff)-128;
            v1=(data[pos++]&0xff)-128;
        }else{
            uIndex=(data[pos++]&0xff)*16;
            vIndex=(data[pos++]&0xff)*16;
        }
        int v=((data[pos++]&0xff))<<3;
        if(v<0){
            v=0;
        }
        if(v>255*8){
            v=255*8;
        }
        // 4096*v<<3 parses as (4096*v)<<3, that is v*32768, which is the luma byte shifted left
        // 18. Byte 100 gives 26214400, and writeCosineBlock rounds that back to 100.
        v=4096*v<<3;
        if(mode==this.opCos) {
            // The flag byte is read again with bit 0 masked off. pos has already passed the flag,
            // chroma and luma bytes, so the term codes start at byte 4.
            int coeffFlags = data[dataPos]&0xfe;
            // With no row or column term, the base fills all 64 entries directly. Otherwise it
            // seeds columnCoeffs, so the first line spread into blockCoeffs carries it.
            if ((coeffFlags & 0xfc) == 0) {
                for(int k=0;k<64;k++){
                    blockCoeffs[k]=v;
                }
            } else {
                for(int k=0;k<8;k++){
                    columnCoeffs[k]=v;
                }
            }
            if (coeffFlags > 0) {
                int packed=0;
                int highNibble=1;
                short coeff;
                // Bits 7, 6 and 5 add cosRowA, cosRowB and cosRowC, scaled by dequantTableA rows
                // 0, 4 and 5, to columnCoeffs. That line is then copied into every row of
                // blockCoeffs, so these terms vary along x only.
                if((coeffFlags &0xE0)>0) {
                    if((coeffFlags &0x80)>0) {
                        packed = (data[pos++] & 0xff);
                        coeff = dequantTableA[0][(packed >> 4) & 0xf];
                        // The first term always reads the high nibble of a new byte. highNibble 0
                        // then means that byte's low nibble is waiting for the next term.
                        highNibble = (highNibble == 0) ? 1 : 0;
                        for (int idx = 0; idx < 8; idx++) {
                            columnCoeffs[idx] += coeff * cosRowA[idx];
                        }
                    }
                    if((coeffFlags &0x40)>0) {
                        if(highNibble!=0) {
                            packed = (data[pos++] & 0xff);
                            coeff = dequantTableA[4][(packed >> 4) & 0xf];
                        } else {
                            coeff = dequantTableA[4][packed & 0xf];
                        }
                        highNibble = (highNibble == 0) ? 1 : 0;
                        for (int idx = 0;idx < 8;idx++) {
                            columnCoeffs[idx] += coeff * cosRowB[idx];
                        }
                    }
                    if((coeffFlags &0x20)>0) {
                        if(highNibble!=0) {
                            packed = (data[pos++] & 0xff);
                            coeff = dequantTableA[5][(packed >> 4) & 0xf];
                        } else {
                            coeff = dequantTableA[5][packed & 0xf];
                        }
                        highNibble = (highNibble == 0) ? 1 : 0;
                        for (int idx = 0;idx < 8;idx++) {
                            columnCoeffs[idx] += coeff * cosRowC[idx];
                        }
                    }
                    int idx=0;
                    for (int idx2 = 0;idx2< 8;idx2++) {
                        for (int idx3 = 0;idx3< 8;idx3++) {
                            blockCoeffs[idx++] = columnCoeffs[idx3];
                        }
                    }
                    // Cleared because the base now sits in blockCoeffs; leaving it would add the
                    // base a second time through the column terms.
                    for (int idx2 = 0;idx2< 8;idx2++) {
                        columnCoeffs[idx2] = 0;
                    }
                }

                // Bits 4, 3 and 2 use dequantTableA rows 1, 2 and 6, and entry r of columnCoeffs
                // is added across row r of blockCoeffs, so these terms vary along y only.
                if((coeffFlags&0x1c)>0){
                    if((coeffFlags&0x10)>0){
                        if(highNibble!=0) {
                            packed = (data[pos++] & 0xff);
                            coeff = dequantTableA[1][(packed >> 4) & 0xf];
                        } else {
                            coeff = dequantTableA[1][packed & 0xf];
                        }
                        highNibble = (highNibble == 0) ? 1 : 0;
                        for(int idx2=0;idx2<8;idx2++){
                            columnCoeffs[idx2]+=coeff*cosRowA[idx2];
                        }
                    }
                    if((coeffFlags&0x8)>0){
                        if(highNibble!=0) {
                            packed = (data[pos++] & 0xff);
                            coeff = dequantTableA[2][(packed >> 4) & 0xf];
                        } else {
                            coeff = dequantTableA[2][packed & 0xf];
                        }
                        highNibble = (highNibble == 0) ? 1 : 0;
                        for(int idx2=0;idx2<8;idx2++){
                            columnCoeffs[idx2]+=coeff * cosRowB[idx2];
                        }
                    }
                    if((coeffFlags&0x4)>0){
                        if(highNibble!=0) {
                            packed = (data[pos++] & 0xff);
                            coeff = dequantTableA[6][(packed >> 4) & 0xf];
                        } else {
                            coeff = dequantTableA[6][packed & 0xf];
                        }
                        highNibble = (highNibble == 0) ? 1 : 0;
                        for(int idx2=0;idx2<8;idx2++){
                            columnCoeffs[idx2]+=coeff * cosRowC[idx2];
                        }
                    }
                    int idx=0;
                    for (int idx2 = 0;idx2< 8;idx2++) {
                        for (int idx3 = 0;idx3< 8;idx3++) {
                            blockCoeffs[idx++] += columnCoeffs[idx2];
                        }
                    }
                }
                // Bit 1 adds basis8x8A, scaled by dequantTableA row 3, to all 64 entries.
                if((coeffFlags&0x2)>0){
                    if(highNibble!=0) {
                        packed = (data[pos++] & 0xff);
                        coeff = dequantTableA[3][(packed >> 4) & 0xf];
                    } else {
                        coeff = dequantTableA[3][packed & 0xf];
                    }
                    highNibble = (highNibble == 0) ? 1 : 0;
                    for(int idx=0;idx<64;idx++){
                        blockCoeffs[idx]+=coeff*basis8x8A[idx];
                    }
                }
                // After an odd number of terms the last byte's low nibble is unread, and it is
                // used as one more term with row 7 and basis8x8B. Flags 0xd0 (bits 7, 6 and 4)
                // read byte 1 high, byte 1 low and byte 2 high, then byte 2's low nibble here.
                if( highNibble == 0) {
                    coeff=dequantTableA[7][packed&0xf];
                    for(int idx=0;idx<64;idx++){
                        blockCoeffs[idx]+=coeff*basis8x8B[idx];
                    }
                }
            }
        }
        writeCosineBlock(x,y,flatChroma,u1,v1,uIndex,vIndex,out);
        return pos-dataPos;
    }
    /**
     * Same payload layout and term order as decodeIntraBlock. It is used in the 0x0503 family and
     * reads terms for opAcos as well as opCos. The base differs: the luma byte becomes
     * (byte*8+4)<<15, half a step above byte<<18. After writeCosineBlock's rounding, a lone luma
     * byte of 100 is written as 101.
     */
    private int decodeIntraDct(int x, int y, short mode, byte[] data, int dataPos, short[] out){
        int pos=dataPos;
        int uIndex=0;
        int vIndex=0;
        int u1=0;
        int v1=0;
        int flatChroma=(data[pos++]&1)==1?1:0;

        if(flatChroma!=0){
            u1=(data[pos++]&0xff)-128;
            v1=(data[pos++]&0xff)-128;
        }else{
            uIndex=(data[pos++]&0xff)*16;
            vIndex=(data[pos++]&0xff)*16;
        }
        int v=((data[pos++]&0xff)<<3)+4;
        if(v<0){
            v=0;
        }
        if(v>255*8){
            v=255*8;
        }
        v=4096*v<<3;
        int coeffFlags = data[dataPos]&0xfe;
        if ((coeffFlags & 0xfc) == 0) {
            for(int k=0;k<64;k++){
                blockCoeffs[k]=v;
            }
        } else {
            for(int k=0;k<8;k++){
                columnCoeffs[k]=v;
            }
        }
        if (coeffFlags > 0) {
            int packed=0;
            int highNibble=1;
            short coeff;
            if((coeffFlags &0xE0)>0) {
                if((coeffFlags &0x80)>0) {
                    packed = (data[pos++] & 0xff);
                    coeff = dequantTableA[0][(packed >> 4) & 0xf];
                    highNibble = (highNibble == 0) ? 1 : 0;
                    for (int idx = 0; idx < 8; idx++) {
                        columnCoeffs[idx] += coeff * cosRowA[idx];
                    }
                }
                if((coeffFlags &0x40)>0) {
                    if(highNibble!=0) {
                        packed = (data[pos++] & 0xff);
                        coeff = dequantTableA[4][(packed >> 4) & 0xf];
                    } else {
                        coeff = dequantTableA[4][packed & 0xf];
                    }
                    highNibble = (highNibble == 0) ? 1 : 0;
                    for (int idx = 0;idx < 8;idx++) {
                        columnCoeffs[idx] += coeff * cosRowB[idx];
                    }
                }
                if((coeffFlags &0x20)>0) {
                    if(highNibble!=0) {
                        packed = (data[pos++] & 0xff);
                        coeff = dequantTableA[5][(packed >> 4) & 0xf];
                    } else {
                        coeff = dequantTableA[5][packed & 0xf];
                    }
                    highNibble = (highNibble == 0) ? 1 : 0;
                    for (int idx = 0;idx < 8;idx++) {
                        columnCoeffs[idx] += coeff * cosRowC[idx];
                    }
                }
                int idx=0;
                for (int idx2 = 0;idx2< 8;idx2++) {
                    for (int idx3 = 0;idx3< 8;idx3++) {
                        blockCoeffs[idx++] = columnCoeffs[idx3];
                    }
                }
                for (int idx2 = 0;idx2< 8;idx2++) {
                    columnCoeffs[idx2] = 0;
                }
            }
            if((coeffFlags&0x1c)>0){
                if((coeffFlags&0x10)>0){
                    if(highNibble!=0) {
                        packed = (data[pos++] & 0xff);
                        coeff = dequantTableA[1][(packed >> 4) & 0xf];
                    } else {
                        coeff = dequantTableA[1][packed & 0xf];
                    }
                    highNibble = (highNibble == 0) ? 1 : 0;
                    for(int idx2=0;idx2<8;idx2++){
                        columnCoeffs[idx2]+=coeff*cosRowA[idx2];
                    }
                }
                if((coeffFlags&0x8)>0){
                    if(highNibble!=0) {
                        packed = (data[pos++] & 0xff);
                        coeff = dequantTableA[2][(packed >> 4) & 0xf];
                    } else {
                        coeff = dequantTableA[2][packed & 0xf];
                    }
                    highNibble = (highNibble == 0) ? 1 : 0;
                    for(int idx2=0;idx2<8;idx2++){
                        columnCoeffs[idx2]+=coeff * cosRowB[idx2];
                    }
                }
                if((coeffFlags&0x4)>0){
                    if(highNibble!=0) {
                        packed = (data[pos++] & 0xff);
                        coeff = dequantTableA[6][(packed >> 4) & 0xf];
                    } else {
                        coeff = dequantTableA[6][packed & 0xf];
                    }
                    highNibble = (highNibble == 0) ? 1 : 0;
                    for(int idx2=0;idx2<8;idx2++){
                        columnCoeffs[idx2]+=coeff * cosRowC[idx2];
                    }
                }
                int idx=0;
                for (int idx2 = 0;idx2< 8;idx2++) {
                    for (int idx3 = 0;idx3< 8;idx3++) {
                        blockCoeffs[idx++] += columnCoeffs[idx2];
                    }
                }
            }
            if((coeffFlags&0x2)>0){
                if(highNibble!=0) {
                    packed = (data[pos++] & 0xff);
                    coeff = dequantTableA[3][(packed >> 4) & 0xf];
                } else {
                    coeff = dequantTableA[3][packed & 0xf];
                }
                highNibble = (highNibble == 0) ? 1 : 0;
                for(int idx=0;idx<64;idx++){
                    blockCoeffs[idx]+=coeff*basis8x8A[idx];
                }
            }
            if( highNibble == 0) {
                coeff=dequantTableA[7][packed&0xf];
                for(int idx=0;idx<64;idx++){
                    blockCoeffs[idx]+=coeff*basis8x8B[idx];
                }
            }
        }
        writeCosineBlock(x,y,flatChroma,u1,v1,uIndex,vIndex,out);
        return pos-dataPos;
    }
    // writes the 8x8 luma in blockCoeffs with either one chroma pair or per 2x2 chroma, clearing the coefficients
    private void writeCosineBlock(int x, int y, int flatChroma, int u1, int v1, int uIndex, int vIndex, short[] out){
        // Every entry is rounded from 18 fraction bits by adding 0x20000, half a step, then
        // clamped to 0..255: 26214400 gives 100, and any negative sum gives 0.
        int coeffIndex=0;
        // With one chroma pair, only the block's first pixel goes through yuvToArgb. Every other
        // pixel shifts that color by its luma difference from the first pixel.
        if(flatChroma!=0){
            int outLine=(y*width)+x;
            int base=(blockCoeffs[coeffIndex]+0x20000)>>18;
            if (base < 0) {
                base = 0;
            } else if (base > 255) {
                base = 255;
            }
            blockCoeffs[coeffIndex++] = 0;
            int baseColor=yuvToArgb(base, u1, v1, true);
            out[outLine++]=(short)(0xf000|((baseColor>>12)&0xf00)|((baseColor>>8)&0xf0)|((baseColor>>4)&0xf));
            for(int k=0;k<7;k++){
                int luma=(blockCoeffs[coeffIndex]+0x20000)>>18;
                if(luma<0){
                    luma=0;
                }else if(luma>255){
                    luma=255;
                }
                int diff=luma-base;
                blockCoeffs[coeffIndex++]=0;
                int sign=diff<0?-1:1;
                int mag=sign*diff;
                int color=baseColor+sign*(mag<<16|mag<<8|mag);
                out[outLine++]=(short)(0xf000|((color>>12)&0xf00)|((color>>8)&0xf0)|((color>>4)&0xf));
            }
            // Moves to the start of the second row, then walks the remaining 56 entries row by
            // row.
            int rowLine=outLine+(this.width-8);
            for(int row=0;row<7;row++){
                for(int col=0;col<8;col++){
                    int luma=(blockCoeffs[coeffIndex]+0x20000)>>18;
                    if(luma<0){
                        luma=0;
                    }else if(luma>255){
                        luma=255;
                    }
                    int diff=luma-base;
                    blockCoeffs[coeffIndex++]=0;
                    int sign=diff<0?-1:1;
                    int mag=sign*diff;
                    int color=baseColor+sign*(mag<<16|mag<<8|mag);
                    out[rowLine++]=(short)(0xf000|((color>>12)&0xf00)|((color>>8)&0xf0)|((color>>4)&0xf));
                }
                rowLine+=this.width-8;
            }
        }else{
            // The 16 u and 16 v samples from uIndex and vIndex are used in quadrant order, four
            // per quadrant. Each cell's top-left luma sets the cell's color, and its right, lower
            // and diagonal pixels add their own differences from that luma.
            for(int y2=0;y2<2;y2++){
                for(int y3=0;y3<2;y3++){
                    int outLine=((y+y2*4)*this.width)+(x+y3*4);
                    // cellIndex is the cell's top-left entry in the 8x8 array; quadrant (1,1)
                    // starts at 32+4 = 36. Each cell moves 2 to the right, and after two cells
                    // another 12 reaches two rows down.
                    int cellIndex=y2*4*8+y3*4;
                    for(int row=0;row<2;row++){
                        for(int col=0;col<2;col++){
                            int u;
                            int v;
                            if(this.steepEdge){
                                u=this.baseX+((this.deltaX*(residualBufA[uIndex++]+128)+128)>>8);
                                v=this.baseY+((this.deltaY*(residualBufA[vIndex++]+128)+128)>>8);
                            }else{
                                int tableRow=(residualBufA[uIndex++]+128)>>4;
                                int tableCol=(residualBufA[vIndex++]+128)>>4;
                                u=this.pixelTableA[tableRow][tableCol];
                                v=this.pixelTableB[tableRow][tableCol];
                            }
                            int luma=(blockCoeffs[cellIndex]+0x20000)>>18;
                            if(luma<0){
                                luma=0;
                            }else if(luma>255){
                                luma=255;
                            }
                            blockCoeffs[cellIndex]=0;
                            int color=yuvToArgb(luma, u, v, true);
                            out[outLine]=(short)(0xf000|((color>>12)&0xf00)|((color>>8)&0xf0)|((color>>4)&0xf));
                            int right=(blockCoeffs[cellIndex+1]+0x20000)>>18;
                            if(right<0){
                                right=0;
                            }else if(right>255){
                                right=255;
                            }
                            int diff=right-luma;
                            blockCoeffs[cellIndex+1]=0;
                            int sign=diff<0?-1:1;
                            int mag=sign*diff;
                            int pixel=color+sign*(mag<<16|mag<<8|mag);
                            out[outLine+1]=(short)(0xf000|((pixel>>12)&0xf00)|((pixel>>8)&0xf0)|((pixel>>4)&0xf));
                            int below=(blockCoeffs[cellIndex+8]+0x20000)>>18;
                            if(below<0){
                                below=0;
                            }else if(below>255){
                                below=255;
                            }
                            diff=below-luma;
                            blockCoeffs[cellIndex+8]=0;
                            sign=diff<0?-1:1;
                            mag=sign*diff;
                            pixel=color+sign*(mag<<16|mag<<8|mag);
                            out[outLine+width]=(short)(0xf000|((pixel>>12)&0xf00)|((pixel>>8)&0xf0)|((pixel>>4)&0xf));
                            int diagonal=(blockCoeffs[cellIndex+8+1]+0x20000)>>18;
                            if(diagonal<0){
                                diagonal=0;
                            }else if(diagonal>255){
                                diagonal=255;
                            }
                            diff=diagonal-luma;
                            blockCoeffs[cellIndex+8+1]=0;
                            sign=diff<0?-1:1;
                            mag=sign*diff;
                            pixel=color+sign*(mag<<16|mag<<8|mag);
                            out[outLine+width+1]=(short)(0xf000|((pixel>>12)&0xf00)|((pixel>>8)&0xf0)|((pixel>>4)&0xf));
                            cellIndex+=2;
                            outLine+=2;
                        }
                        cellIndex+=12;
                        outLine+=2*this.width-4;
                    }
                }
            }
        }
    }
    /**
     * Copies the row just above the block into all eight rows, or for opCopyBelow the row just
     * below it. The source row lies outside the block, so it does not change during the copy.
     */
    private void copyAbove(int x, int y, short mode, short[] out){
        int outLine=(y*this.width)+x;
        int outLineA=outLine-this.width;
        if(mode==this.opCopyBelow){
            // outLine-width plus 9*width is row y+8.
            outLineA+=(9*this.width);
        }
        for(int outLineOffset=0;outLineOffset< 8;outLineOffset++){
            for(int outX=0;outX< 8;outX++){
                out[outLine++]=out[outLineA+outX] ;
            }
            outLine+=(this.width-8);
        }
    }
    /**
     * Fills each row of the block with a single pixel: the one just left of the row, or for
     * opCopyRight the one at x+8.
     */
    private void copyLeft(int x, int y, short mode, short[] out){
        int outLine=(y*this.width)+x;
        int outLinePixel=outLine-1;
        if(mode==this.opCopyRight){
            outLinePixel+=9;
        }
        for(int outLineOffset=0;outLineOffset< 8;outLineOffset++){
            short v=out[outLinePixel];
            for(int outX=0;outX< 8;outX++){
                out[outLine++]=v;
            }
            outLine+=this.width-8;
            outLinePixel+=this.width;
        }
    }
    /**
     * Each pixel becomes the average of the pixel before it in its row and the pixel beside it in
     * the reference row. opDiagTopLeft fills top to bottom, starting from the row above the block.
     * The other code fills bottom to top from the row below, and step moves both cursors up one
     * row after each pass. After the first row, the reference row is the row just written.
     */
    private void blendDiagonalA(int x, int y, short mode, short[] out){
        int parity=0;
        int outLine;
        int outP;
        int step;
        if(mode==this.opDiagTopLeft){
            outLine=(y*this.width)+x;
            outP=outLine-this.width;
            step=this.width-8;
        }else{
            outLine=((y+7)*this.width)+x;
            outP=outLine+this.width;
            step=-(this.width+8);
        }
        // averages of neighbours packed as 4-bit channels, rounding alternates per pixel
        for(int outLineOffset=0;outLineOffset< 8;outLineOffset++){
            int i=out[outLine-1];
            for(int outX=0;outX< 8;outX++){
                short i2=out[outP++];
                int i3=i^i2;
                // (i^i2)&0xfeee drops each 4-bit field's low bit before halving, so no bit crosses
                // into the next field, and i&i2 adds the shared bits: 0xf888 and 0xf444 give
                // 0xf666. When parity is 1, the dropped low bits of the three colour fields are
                // added back, which rounds up.
                i=((i3&0xfeee)>>1)+(i&i2)+parity*(i3&0x111);
                out[outLine++]=(short)i;
                parity=-parity+1;
            }
            outLine+=step;
            outP+=step;
            parity=-parity+1;
        }
    }
    /**
     * Mirror of blendDiagonalA. It starts at the block's right column, takes its first value from
     * the right neighbour and walks each row leftward. The reference row is the one above for
     * opDiagTopRight and the one below otherwise. step brings outLine from x-1 back to x+7 of the
     * next row.
     */
    private void blendDiagonalB(int x, int y, short mode, short[] out){
        int parity=0;
        int outLine;
        int outLineP;
        int step;
        if(mode==this.opDiagTopRight){
            outLine=(y*this.width)+x+7;
            outLineP=outLine-this.width;
            step=this.width+8;
        }else{
            outLine=((y+7)*this.width)+x+7;
            outLineP=outLine+this.width;
            step=-(this.width-8);
        }
        for(int outLineOffset=0;outLineOffset< 8;outLineOffset++){
            int i=out[outLine+1];
            for(int outX=0;outX< 8;outX++){
                short i2=out[outLineP--];
                int i3=i^i2;
                i=((i3&0xfeee)>>1)+(i&i2)+parity*(i3&0x111);
                out[outLine--]=(short)i;
                parity=-parity+1;
            }
            outLine+=step;
            outLineP+=step;
            parity=-parity+1;
        }
    }
    /**
     * For opInterpVertical each of the eight columns is filled from the pixel above the block to
     * the one at row y+8; otherwise each row runs from the pixel to the left to the one at x+8.
     * The ends copy those neighbours, and positions 3 and 4 get their average rounded up.
     * Positions 1 and 2 get the floor average of the first neighbour and that middle, and 5 and 6
     * the same with the last.
     */
    private void blendEdges(int x, int y, short mode, short[] out){
        int outLine=(y * this.width) + x;
        int lineStep;
        int pixelStep;
        if(mode==this.opInterpVertical){
            lineStep=1;
            pixelStep=this.width;
        }else{
            lineStep=this.width;
            pixelStep=1;
        }
        // interpolates between the pixel before the block and the pixel after it
        for(int outLineOffset=0;outLineOffset< 8;outLineOffset++){
            short first=out[outLine-pixelStep];
            short last=out[outLine+8*pixelStep];
            int diff=first^last;
            int mid=((diff&0xfeee)>>1)+(first&last)+(diff&0x111);
            out[outLine]=first;
            out[outLine+7*pixelStep]=last;
            out[outLine+3*pixelStep]=(short)mid;
            out[outLine+4*pixelStep]=(short)mid;
            int nearFirst=(((first^mid)&0xfeee)>>1)+(first&mid);
            out[outLine+pixelStep]=(short)nearFirst;
            out[outLine+2*pixelStep]=(short)nearFirst;
            int nearLast=(((last^mid)&0xfeee)>>1)+(last&mid);
            out[outLine+5*pixelStep]=(short)nearLast;
            out[outLine+6*pixelStep]=(short)nearLast;
            outLine+=lineStep;
        }
    }
    /**
     * Copies a size x size block from in at (x, y), displaced by mv, to out at (x2, y2). mv>>1
     * rounds down, so mv[0] = -3 starts the source at x-2, and the odd bit averages with the next
     * column; subtype bit 0 is the horizontal half step and bit 1 the vertical one. The call
     * returns without writing in three cases: the source leaves its frame (with the extra column
     * or row a half step needs), the destination leaves its frame, or a frame is larger than its
     * array.
     */
    private void copyBlockMotion(int x,int y,int x2, int y2,int[] mv,int size, short[] in, int width, int height, short[] out, int widthB, int heightB, int color){//mv should be in terms of half pixels
        int srcX=x+(mv[0]>>1);
        int srcY=y+(mv[1]>>1);
        int subtype=(mv[0]&1)+((mv[1]&1)<<1);
        if(srcX<0 || srcY<0 || srcX+size+(mv[0]&1)>width || srcY+size+(mv[1]&1)>height
                || x2<0 || y2<0 || x2+size>widthB || y2+size>heightB
                || (long)width*height>in.length || (long)widthB*heightB>out.length){
            return;
        }
        int outLine=(y2*widthB)+x2;
        int inLine=(srcY*width)+srcX;
        // copy backwards when the source lies before the destination
        if(mv[1]<=0 && (mv[1]!=0 || mv[0]<0)){
            // Callers pass outputPixels as both in and out. When the source lies above, or on the
            // same row to the left, a forward copy would overwrite source pixels before reading
            // them, so both cursors start at the block's last pixel and move backward.
            outLine+=(size-1)+((size-1)*widthB);
            inLine+=(size-1)+((size-1)*width);
            if(subtype==0){
                for(int y3=0;y3<size;y3++){
                    for(int x3=0;x3<size;x3++){
                        out[outLine--]=in[inLine--];
                    }
                    outLine-=widthB-size;
                    inLine-=width-size;
                }
                return;
            }
            if(subtype==1){
                // Starting one pixel further right makes each step pair pixel p+1 with pixel p
                // while moving left.
                inLine++;
                for(int y3=0;y3<size;y3++){
                    for(int x3=0;x3<size;x3++){
                        short a=in[inLine--];
                        short b=in[inLine];
                        int i2=a^b;
                        // A plain floor average per 4-bit field; subtypes 1 and 2 do not round up.
                        out[outLine--]=(short)(((i2&0xfeee)>>1)+(a&b));
                    }
                    outLine-=widthB-size;
                    inLine-=width-size;
                }
                return;
            }
            if(subtype==2){
                for(int y3=0;y3<size;y3++){
                    for(int x3=0;x3<size;x3++){
                        short a=in[inLine];
                        short b=in[inLine+width];
                        int i2=a^b;
                        out[outLine--]=(short)(((i2&0xfeee)>>1)+(a&b));
                        inLine--;
                    }
                    outLine-=widthB-size;
                    inLine-=width-size;
                }
                return;
            }
            if(subtype==3){
                // Starts one row down and one column right, so the first line buffered is the
                // bottom source row, paired right to left.
                int rowLine=inLine+(1+width);
                for(int x3=0;x3<size;x3++){
                    short a=in[rowLine--];
                    short b=in[rowLine];
                    int i2=a^b;
                    // lineBuffer keeps the row below's horizontal averages, rounded up. Each
                    // output is the floor average of that and the current row's horizontal
                    // average, the mean of a 2x2 source square.
                    lineBuffer[x3]=((i2&0xfeee)>>1)+(a&b)+(i2&0x111);
                }
                int nextLine=rowLine-(width-size);
                for(int y3=0;y3<size;y3++){
                    for(int x3=0;x3<size;x3++){
                        short a=in[nextLine--];
                        short b=in[nextLine];
                        int i2=a^b;
                        int avg=((i2&0xfeee)>>1)+(a&b)+(i2&0x111);
                        int prev=lineBuffer[x3];
                        int i3=avg^prev;
                        out[outLine--]=(short)(((i3&0xfeee)>>1)+(avg&prev));
                        lineBuffer[x3]=avg;
                    }
                    outLine-=widthB-size;
                    nextLine-=width-size;
                }
                return;
            }
        }else{
            if(subtype==0){
                for(int y3=0;y3<size;y3++){
                    for(int x3=0;x3<size;x3++){
                        out[outLine++]=in[inLine++];
                    }
                    outLine+=widthB-size;
                    inLine+=width-size;
                }
                return;
            }
            if(subtype==1){
                for(int y3=0;y3<size;y3++){
                    for(int x3=0;x3<size;x3++){
                        short a=in[inLine++];
                        short b=in[inLine];
                        out[outLine++]=(short)((((a^b)&0xfeee)>>1)+(a&b));
                    }
                    outLine+=widthB-size;
                    inLine+=width-size;
                }
                return;
            }
            if(subtype==2){
                for(int y3=0;y3<size;y3++){
                    for(int x3=0;x3<size;x3++){
                        short a=in[inLine];
                        short b=in[inLine+width];
                        out[outLine++]=(short)((((a^b)&0xfeee)>>1)+(a&b));
                        inLine++;
                    }
                    outLine+=widthB-size;
                    inLine+=width-size;
                }
                return;
            }
            if(subtype==3){
                // Primes lineBuffer with the first source row's horizontal averages, rounded up
                // per field. Each later row's averages are combined with it and then replace it.
                for(int x3=0;x3<size;x3++){
                    short a=in[inLine++];
                    short b=in[inLine];
                    int i2=a^b;
                    lineBuffer[x3]=((i2&0xfeee)>>1)+(a&b)+(i2&0x111);
                }
                // inLine has moved size pixels along the row, so adding width-size lands on the
                // start of the next source row.
                int nextLine=inLine+(width-size);
                for(int y3=0;y3<size;y3++){
                    for(int x3=0;x3<size;x3++){
                        short a=in[nextLine++];
                        short b=in[nextLine];
                        int i2=a^b;
                        int avg=((i2&0xfeee)>>1)+(a&b)+(i2&0x111);
                        int prev=lineBuffer[x3];
                        out[outLine++]=(short)((((avg^prev)&0xfeee)>>1)+(avg&prev));
                        lineBuffer[x3]=avg;
                    }
                    outLine+=widthB-size;
                    nextLine+=width-size;
                }
                return;
            }
        }
    }
    /**
     * Adds a residual to the block's packed pixels, one 4x4 quadrant at a time (top-left,
     * top-right, bottom-left, bottom-right), and returns the bytes used. High bits 7..4 of the
     * first byte mark quadrants with an index into residualBufB. For opResidualVqD the low bits
     * mark quadrants with a constant delta; for opResidualVqA they mark quadrants with a second
     * index into residualBufC. A value v adds sign(v)*clampTable[|v|>>2], so v = -13 subtracts
     * clampTable[3].
     */
    private int decodeQuadBlock(int x, int y, short op, byte[] data, int dataPos, short[] out){
        int pos=dataPos;
        int b0=data[pos++]&0xff;
        int secondPos=pos;
        int[] deltas={0,0,0,0};
        int quadrant=0;
        if(op==this.opResidualVqD){
            if((b0&0xf)!=0){
                for(int bit=3;bit>=0;bit--){
                    if(((b0>>bit)&1)==1){
                        // The delta byte is present only when some low bit is set. Bit 3 (quadrant
                        // 0) uses its top two bits and bit 0 (quadrant 3) its bottom two, choosing
                        // -8, -3, 3 or 8.
                        deltas[3-bit]=optionalDelta[(data[pos]>>(2*bit))&3];
                    }
                }
                pos++;
            }
            for(int y3=0;y3<2;y3++){
                for(int y1=0;y1<2;y1++){
                    int present=(b0>>(7-quadrant))&1;
                    // A quadrant with only a delta uses index 0 but multiplies the sample by
                    // present = 0, so only the delta is added.
                    if(deltas[quadrant]!=0 || present==1){
                        int outLine=((y+y3*4)*this.width)+(x+y1*4);
                        int index;
                        if(present==1){
                            index=(data[pos++]&0xff)*16;
                        }else{
                            index=0;
                        }
                        for(int y4=0;y4<4;y4++){
                            for(int x4=0;x4<4;x4++){
                                int value=deltas[quadrant]+residualBufB[index]*present;
                                int sign=value<0?-1:1;
                                out[outLine+x4]+=sign*clampTable[(value*sign)>>2];
                                index++;
                            }
                            outLine+=this.width;
                        }
                    }
                    quadrant++;
                }
            }
            // Example: first byte 0x91 marks quadrants 0 and 3 for indices and quadrant 3 for a
            // delta, so the header, the delta byte and two index bytes make 4.
            return pos-dataPos;
        }
        if(op==this.opResidualVqA){
            // second indices follow the ones announced by the high nibble
            for(int bit=4;bit<8;bit++){
                secondPos+=(b0>>bit)&1;
            }
            // Example: first byte 0xa6 has two high bits, so the second indices start two bytes
            // after the header. Quadrant 0 has only a first index, quadrant 1 only a second and
            // quadrant 2 both, for 5 bytes in all.
            for(int y3=0;y3<2;y3++){
                for(int y1=0;y1<2;y1++){
                    int presentB=(b0>>(7-quadrant))&1;
                    int presentC=(b0>>(3-quadrant))&1;
                    if(presentB==1 || presentC==1){
                        int outLine=((y+y3*4)*this.width)+(x+y1*4);
                        int indexB;
                        if(presentB==1){
                            indexB=(data[pos++]&0xff)*16;
                        }else{
                            indexB=0;
                        }
                        int indexC;
                        if(presentC==1){
                            indexC=(data[secondPos++]&0xff)*16;
                        }else{
                            indexC=0;
                        }
                        for(int y4=0;y4<4;y4++){
                            for(int x4=0;x4<4;x4++){
                                int value=residualBufB[indexB]*presentB+residualBufC[indexC]*presentC;
                                int sign=value<0?-1:1;
                                out[outLine+x4]+=sign*clampTable[(value*sign)>>2];
                                indexB++;
                                indexC++;
                            }
                            outLine+=this.width;
                        }
                    }
                    quadrant++;
                }
            }
            return secondPos-dataPos;
        }
        // Any other opcode adds nothing and uses no bytes.
        return 0;
    }
    /**
     * Adds a transformed residual to the block's packed pixels and returns the bytes used. Flag
     * bit 7 brings a base term, dequantTableC row 0 times 4096. Bits 6..4 add terms that vary
     * along x (cosRowA/B/C with rows 1, 5 and 6), and bits 3..1 terms that vary along y (rows 2, 3
     * and 7). Bit 0 adds basis8x8A with row 4. Codes are 4-bit and read high nibble first, and the
     * base term's byte passes its low nibble to the next term.
     */
    private int decodeDctBlock(int x, int y, byte[] data, int dataPos, short[] out){
        int coeffIndex=0;
        int flags=data[dataPos]&0xff;
        int packed=0;
        int length=1;
        int highNibble=1;
        dataPos++;
        for(int i=0;i<8;i++){
            this.columnCoeffs[i]=0;
        }

        if((flags&0x80)>0){
            packed=data[dataPos]&0xff;
            length++;
            dataPos++;
            int dc=dequantTableC[0][(packed>>4)&0xf]*4096;
            highNibble=0;
            // If bits 6..1 are all clear, the base fills blockCoeffs directly; otherwise it
            // travels in columnCoeffs into whichever spread comes next.
            if((flags&0x7e)==0){
                for(int i=0;i<64;i++){
                    this.blockCoeffs[i]=dc;
                }
            }else{
                for(int i=0;i<8;i++){
                    this.columnCoeffs[i]=dc;
                }
            }
        }
        if((flags&0x70)>0){
            if((flags&0x40)>0){
                short coeff;
                if(highNibble!=0){
                    packed=data[dataPos]&0xff;
                    length++;
                    dataPos++;
                    coeff=dequantTableC[1][(packed>>4)&0xf];
                }else{
                    coeff=dequantTableC[1][packed&0xf];
                }
                highNibble=highNibble==0?1:0;
                for(int i=0;i<8;i++){
                    columnCoeffs[i]+=coeff*cosRowA[i];
                }
            }
            if((flags&0x20)>0){
                short coeff;
                if(highNibble!=0){
                    packed=data[dataPos]&0xff;
                    length++;
                    dataPos++;
                    coeff=dequantTableC[5][(packed>>4)&0xf];
                }else{
                    coeff=dequantTableC[5][packed&0xf];
                }
                highNibble=highNibble==0?1:0;
                for(int i=0;i<8;i++){
                    columnCoeffs[i]+=coeff*cosRowB[i];
                }
            }
            if((flags&0x10)>0){
                short coeff;
                if(highNibble!=0){
                    packed=data[dataPos]&0xff;
                    length++;
                    dataPos++;
                    coeff=dequantTableC[6][(packed>>4)&0xf];
                }else{
                    coeff=dequantTableC[6][packed&0xf];
                }
                highNibble=highNibble==0?1:0;
                for(int i=0;i<8;i++){
                    columnCoeffs[i]+=coeff*cosRowC[i];
                }
            }
            int idx=0;
            for(int row=0;row<8;row++){
                for(int col=0;col<8;col++){
                    this.blockCoeffs[idx++]=columnCoeffs[col];
                }
            }
            for(int i=0;i<8;i++){
                columnCoeffs[i]=0;
            }
        }
        if((flags&0xe)>0){
            if((flags&8)>0){
                short coeff;
                if(highNibble!=0){
                    packed=data[dataPos]&0xff;
                    length++;
                    dataPos++;
                    coeff=dequantTableC[2][(packed>>4)&0xf];
                }else{
                    coeff=dequantTableC[2][packed&0xf];
                }
                highNibble=highNibble==0?1:0;
                for(int i=0;i<8;i++){
                    columnCoeffs[i]+=coeff*cosRowA[i];
                }
            }
            if((flags&4)>0){
                short coeff;
                if(highNibble!=0){
                    packed=data[dataPos]&0xff;
                    length++;
                    dataPos++;
                    coeff=dequantTableC[3][(packed>>4)&0xf];
                }else{
                    coeff=dequantTableC[3][packed&0xf];
                }
                highNibble=highNibble==0?1:0;
                for(int i=0;i<8;i++){
                    columnCoeffs[i]+=coeff*cosRowB[i];
                }
            }
            if((flags&2)>0){
                short coeff;
                if(highNibble!=0){
                    packed=data[dataPos]&0xff;
                    length++;
                    dataPos++;
                    coeff=dequantTableC[7][(packed>>4)&0xf];
                }else{
                    coeff=dequantTableC[7][packed&0xf];
                }
                highNibble=highNibble==0?1:0;
                for(int i=0;i<8;i++){
                    columnCoeffs[i]+=coeff*cosRowC[i];
                }
            }
            int idx=0;
            for(int row=0;row<8;row++){
                for(int col=0;col<8;col++){
                    this.blockCoeffs[idx++]+=columnCoeffs[row];
                }
            }
        }
        // Bit 0 is the last possible term, so highNibble is not updated afterward.
        if((flags&1)>0){
            short coeff;
            if(highNibble!=0){
                int last=data[dataPos]&0xff;
                length++;
                dataPos++;
                coeff=dequantTableC[4][(last>>4)&0xf];
            }else{
                coeff=dequantTableC[4][packed&0xf];
            }
            for(int i=0;i<64;i++){
                this.blockCoeffs[i]+=coeff*basis8x8A[i];
            }
        }
        int outLine=(y*this.width)+x;
        for(int row=0;row<8;row++){
            for(int col=0;col<8;col++){
                // Rounds from 18 fraction bits, half away from zero: -393216 (-1.5 steps) gives
                // -2, and 393216 gives 2. The value is then applied as in decodeQuadBlock, and the
                // entry is cleared for the next decoder.
                int sign=this.blockCoeffs[coeffIndex]<0?-1:1;
                int value=sign*((sign*this.blockCoeffs[coeffIndex]+131072)>>18);
                int sign2=value<0?-1:1;
                out[outLine]+=sign2*clampTable[(value*sign2)>>2];
                this.blockCoeffs[coeffIndex]=0;
                outLine++;
                coeffIndex++;
            }
            outLine+=this.width-8;
        }
        return length;
    }
    /**
     * Adds small steps to the block's packed pixels and returns the bytes used. Each quadrant's
     * bit pair runs from (7,6) for top-left down to (1,0) for bottom-right. A detailed quadrant
     * reads 8 bytes, one nibble per pixel; a present plain one reads 2 bytes, one nibble per 2x2
     * cell. A nibble's bit 3 is its sign, and its low three bits times 2 index clampTable, so
     * nibble 0xb subtracts clampTable[6].
     */
    private int decodePixelResidual(int x, int y, byte[] data, int dataPos, short[] out){
        int flags=data[dataPos]&0xff;
        int bit=128;
        int length=1;
        dataPos++;
        // two flag bits per quadrant: present, and one delta per pixel instead of per 2x2
        for(int blockRow=0;blockRow<2;blockRow++){
            for(int blockCol=0;blockCol<2;blockCol++){
                int outLine=((y+blockRow*4)*this.width)+(x+blockCol*4);
                if((flags&bit)>0){
                    if((flags&(bit>>1))>0){
                        for(int row=0;row<2;row++){
                            for(int col=0;col<2;col++){
                                int packed=data[dataPos]&0xff;
                                dataPos++;
                                length++;
                                int sign=(packed&0x80)>0?-1:1;
                                short delta=clampTable[((packed>>4)&7)<<1];
                                out[outLine]+=sign*delta;
                                int sign2=(packed&8)>0?-1:1;
                                short delta2=clampTable[(packed&7)<<1];
                                out[outLine+1]+=sign2*delta2;
                                int packed2=data[dataPos]&0xff;
                                dataPos++;
                                length++;
                                int sign3=(packed2&0x80)>0?-1:1;
                                short delta3=clampTable[((packed2>>4)&7)<<1];
                                out[outLine+this.width]+=sign3*delta3;
                                int sign4=(packed2&8)>0?-1:1;
                                short delta4=clampTable[(packed2&7)<<1];
                                out[outLine+this.width+1]+=sign4*delta4;
                                outLine+=2;
                            }
                            outLine+=2*this.width-4;
                        }
                    }else{
                        for(int row=0;row<2;row++){
                            int packed=data[dataPos]&0xff;
                            dataPos++;
                            length++;
                            int sign=(packed&0x80)>0?-1:1;
                            short delta=clampTable[((packed>>4)&7)<<1];
                            out[outLine]+=sign*delta;
                            out[outLine+1]+=sign*delta;
                            out[outLine+this.width]+=sign*delta;
                            out[outLine+this.width+1]+=sign*delta;
                            outLine+=2;
                            int sign2=(packed&8)>0?-1:1;
                            short delta2=clampTable[(packed&7)<<1];
                            out[outLine]+=sign2*delta2;
                            out[outLine+1]+=sign2*delta2;
                            out[outLine+this.width]+=sign2*delta2;
                            out[outLine+this.width+1]+=sign2*delta2;
                            outLine+=2*this.width-2;
                        }
                    }
                }
                // Moves to the next quadrant's bit pair. Example: flags 0xe0 use 1 + 8 + 2 = 11
                // bytes, with quadrant 0 detailed and quadrant 1 plain.
                bit>>=2;
            }
        }
        return length;
    }
    /**
     * Converts luma and two chroma offsets to an opaque 0xAARRGGBB int. Luma of 255 or more gives
     * -1 (0xffffffff), and 0 or less gives opaque black, whatever the chroma. With scale, v is
     * multiplied by 1.40 and u by 1.77, rounded half away from zero: u 10 becomes (1770+50)/100 =
     * 18.
     */
    private int yuvToArgb(int luma, int u, int v, boolean scale){
        if(luma>=255){
            return -1;
        }
        if(luma<=0){
            return 0xff000000;
        }
        if(scale){
            v=(v*140+(v>=0?50:-50))/100;
            u=(u*177+(u>=0?50:-50))/100;
        }
        // Green subtracts (99u+263v+256)>>9 from luma. Luma 128, u 0 and v 10 (14 after scaling)
        // give green 128-7 = 121, red 142 and blue 128, so 0xff8e7980.
        int g=(99*u+263*v+256)>>9;
        int red=luma+v;
        int green=luma-g;
        int blue=luma+u;
        if(red<0){
            red=0;
        }else if(red>255){
            red=255;
        }
        if(green<0){
            green=0;
        }else if(green>255){
            green=255;
        }
        if(blue<0){
            blue=0;
        }else if(blue>255){
            blue=255;
        }
        return 0xff000000|(red<<16)|(green<<8)|blue;
    }

    /**
     * Handles one frame slot when frames remain and the mode is in one of the three families,
     * returning true; otherwise it returns false. For a key frame, values 0 and 1 decode normally,
     * and 2 stores analyzer and decodes with per-block timing. Those paths decrease
     * remainingFrames themselves, so it is decreased here only for non-key frames. When it reaches
     * zero the input reference is dropped, and the next packet must go through parseHeader.
     */
    public boolean decodeStep(int frame, Analyzer analyzer){
        if( this.remainingFrames>0 &&
                 ( (this.frameMode&~0xffff)==0x06010000
                 ||(this.frameMode&~0xffff)==0x06000000
                 ||(this.frameMode&~0xffff)==0x05030000
                 )
        ){
            if(this.keyFrame) {
                if (frame == 0) {
                    decodeFrame();
                }else if (frame == 1) {
                    decodeFrameNoStats();
                }else if(frame == 2){
                    this.analyzer = analyzer;
                    decodeFrameAnalyzed();
                }
            }else if(frame == 2){
                this.analyzer = analyzer;
            }
            if(!this.keyFrame){
                this.remainingFrames--;
            }
            if(this.remainingFrames==0){
                this.inputData=null;
            }
            return true;
        }else{
            return false;
        }
    }

    /**
     * Picks the label set for the frame kind and gives each label one count slot and one time
     * slot. Any other label, such as one ending in _NM, gets -1 from findLabel and is never timed.
     */
    private void initAnalysisTables(){
        if(keyFrame) {
            labels = new String[]{"AVE", "VQ1", "HCVQ1", "VQ2", "HCVQ2", "HCVQ3",
            "COS1", "COS2", "ACOS1", "ACOS2",
            "PRR1_13", "PRR1_24", "PRR2", "PRD2",
            "MV_Z", "MV_WP", "MV_HP1", "MV_HP2", "PRED_MV",
            "DCOS", "DVQD", "DVQA", "DPEL" };
        }else{
            labels = new String[]{"AVE", "VQ1", "HCVQ1", "VQ2", "HCVQ2", "HCVQ3",
            "KL1", "KL2", "COS1",
            "COS2", "ACOS1", "ACOS2",
            "PRRECT","PRDIAG1","PRDIAG2",
            "PRR1_13", "PRR1_24", "PRR2",
            "PRD2", "MV_Z", "MV_WP",
            "MV_HP1","MV_HP2", "PRED_MV",
            "DCOS", "DVQD", "DVQA",
            "PP" };
        }
        labelCounts = new int[labels.length];
        labelTimes = new int[labels.length];
    }
    /**
     * Linear search by string equality; returns -1 when the name is not present.
     */
    private int findLabel(String name){
        int index=-1;
        for(int l=0;l<labels.length;l++){
            if(name.equals(labels[l])){
                index=l;
                break;
            }
        }
        return index;
    }
    /**
     * Returns -1 for an unknown label or for one that already has maxSamples timings: with
     * maxSamples 5, the sixth AVE block is not timed.
     */
    private int labelToMeasure(String name){
        int index=findLabel(name);
        if(index!=-1 && labelCounts[index]>=maxSamples){
            index=-1;
        }
        return index;
    }
    /**
     * Same work as decodeFrame; decodeStep calls it for frame value 1.
     */
    private void decodeFrameNoStats(){
        decodeFrame();
    }
    private void decodePlainFrame(){
        int i;
        int[] mv=new int[2];
        int nextOp=1;
        int dir=1;
        int j;
        this.prevMode=this.opRepeatPrev;
        this.runCount=0;
        short[] out= this.outputPixels;

        for(int y=0;y<height;y+=8){
            if(dir==1){
                i=0;
                j=(y*width)>>5;
            }else{
                i=width-8;
                j=((y*width)>>5)+(i>>2);
            }
            for(int x=0;x<width;x+=8){
                j+=2*dir;
                i+=8*dir;
            }
            dir*=-1;
        }
    }
    /**
     * Reads the same per-frame fields as decodeFrame but decodes through analyzeFrame. On the
     * first frame since setup (frameCount 0) it builds the label tables and measures overheadCost.
     * That measurement rewrites the pixels at (8..15, 8..15), so the frame must be at least 16
     * pixels on each side.
     */
    private void decodeFrameAnalyzed(){
        if(this.frameCount==0){
            initAnalysisTables();
            overheadCost=benchmarkBlock(8,8,null,(short)0,0,true,-1,null, benchmarkRepeats);
        }
        this.frameCode = inputData[this.headerPos++] & 0xff;
        this.frameCode |= (inputData[this.headerPos++] & 0xff) << 8;
        this.frameCode |= (inputData[this.headerPos++] & 0xff) << 16;
        this.frameCode |= (inputData[this.headerPos++] & 0xff) << 24;

        int frameFlag=inputData[this.secondaryPos++]&0xff;
        this.symbolPos+=readConfig(this.inputData, this.symbolPos, frameFlag);
        analyzeFrame();
        this.frameCount++;
        this.remainingFrames--;
    }
    // labels every block by its coding method and accumulates the measured decode time per label
    private void analyzeFrame(){
        // Walks the blocks in renderFrame's order but only looks at the opcode;
        // benchmarkBlockRepeat does the actual decode and advances the cursors. PRED_MV and the
        // residual labels subtract the average time of the label the block would carry alone, once
        // that label has minSamples timings. Otherwise _NM is appended, and the block is decoded
        // once without timing.
        int i;
        int[] mv=new int[2];
        short op=0;
        boolean nextOp=true;
        int dir=1;
        int j;
        this.prevMode=this.opRepeatPrev;
        this.runCount=0;
        short[] out= this.outputPixels;
        for(int y=0;y<height;y+=8){
            if(dir==1){
                i=0;
                j=(y*width)>>5;
            }else{
                i=width-8;
                j=((y*width)>>5)+(i>>2);
            }
            for(int x=0;x<width;x+=8){
                boolean blockNextOp=nextOp;
                // dataPos is not moved here; benchmarkBlockRepeat reads the same opcode again from
                // this position.
                if(nextOp && this.dataPos< this.dataEnd){
                    op=(short)(inputData[this.dataPos]&0xff);
                }
                nextOp=true;
                mv[0]=0;
                mv[1]=0;
                if(op >= this.opRunFirst && op <= this.opRunLast) {
                    // The length byte sits one past the opcode, because the opcode itself has not
                    // been consumed.
                    runCount=(inputData[this.dataPos+1]&0xff) - this.opRepeatFirst + 2;
                    op -= (this.opRunFirst - this.opRepeatPrev);
                    this.prevMode=op;
                }else if(op >= this.opRepeatFirst && op <= this.opRepeatLast) {
                    runCount=op - this.opRepeatFirst + 2;
                    op = this.prevMode;
                }
                if(this.runCount>1){
                    nextOp=false;
                    this.singleRun=false;
                }else{
                    this.singleRun=true;
                }
                int opCost=0;
                String label="";
                int divisor=1;
                if(op<=this.opIntraMax){
                    if(op != this.opRepeatPrev) {
                        if(op <= this.opMvTableEnd){
                            mv[0]=(op-this.opMvZero)/11 - 5;
                            mv[1]=(op-this.opMvZero)%11 - 5;
                        }else if(op <= this.opMvTableLimit){
                            mv[0]=op-this.opMvTableBase - 60*((this.inputData[this.coeffPos]&0xff)>>7);
                            mv[1]=(this.inputData[this.coeffPos]&0x7f) - 60;
                        }else if(op == this.opMvExplicit){
                            mv[0]=(this.inputData[this.coeffPos]&0xff)-128;
                            mv[1]=(this.inputData[this.coeffPos+1]&0xff)-128;
                        }else if(op == this.opPredMv){
                            predictMotion(i,y,j,mv);
                        }
                    }
                    // Blocks in this branch are labelled by their vector: (0,0) is MV_Z, a
                    // whole-pixel vector MV_WP, a half step on one axis MV_HP1, and on both axes
                    // MV_HP2.
                    if(mv[0]==0 && mv[1]==0){
                        label="MV_Z";
                    }else{
                        int subtype=(mv[0]&1)+((mv[1]&1)<<1);
                        if(subtype==0) {
                            label="MV_WP";
                        }else if(subtype!=1 && subtype!=2) {
                            label="MV_HP2";
                        }else{
                            label="MV_HP1";
                        }
                    }
                    // PRED_MV is charged only for time beyond the copy its vector implies, for
                    // example the MV_HP1 average once MV_HP1 has minSamples timings.
                    if(op == this.opPredMv) {
                        int labelIndex=findLabel(label);
                        label="PRED_MV";
                        if(labelIndex!=-1 && this.labelCounts[labelIndex]>=minSamples) {
                            opCost=this.labelTimes[labelIndex]/this.labelCounts[labelIndex];
                        }else{
                            label+="_NM";
                        }
                    }
                }else if(op <= this.opDiagTopRight){
                    if(op == this.opCopyAbove || op == this.opCopyBelow ) {
                        label="PRR1_13";
                    }else if(op == this.opCopyLeft || op == this.opCopyRight ) {
                        label="PRR1_24";
                    }else if(op <= this.opInterpLast ) {
                        label="PRR2";
                    }else if(op <= this.opDiagLeftLast ) {
                        label="PRD2";
                    }else if(op <= this.opDiagTopRight ) {
                        label="PRD2";
                    }
                }else if(op>=this.opAverage){
                    if(op == this.opAverage ) {
                        label="AVE";
                    }else if(op == this.opVq1 || op == this.opHcvq1 || (op==this.opHcvqAdaptive && (inputData[this.coeffPos]&0x3)==0) ) {
                        if(op == this.opVq1) {
                            label="VQ1";
                        }else if(op == this.opHcvq1) {
                            label="HCVQ1";
                        }else{
                            label="HCVQA1";
                        }
                    }else if(op == this.opVq2 || op == this.opHcvq2 || op == this.opHcvq3 || (op==this.opHcvqAdaptive && (inputData[this.coeffPos]&0x3)!=0) ) {
                        if(op == this.opVq2) {
                            label="VQ2";
                        }else if(op == this.opHcvq2) {
                            label="HCVQ2";
                        }else if(op == this.opHcvq3) {
                            label="HCVQ3";
                        }else{
                            label="HCVQA2";
                        }
                    }else if(op == this.opCos || op == this.opAcos ) {
                        if(op==this.opCos) {
                            if((inputData[this.coeffPos]&1)==1) {
                                label="COS1";
                            }else {
                                label="COS2";
                            }
                        }else if(op==this.opAcos){
                            if(((inputData[this.coeffPos]>>4)&1)==1) {
                                label="ACOS1";
                            }else {
                                label="ACOS2";
                            }
                        }
                    }
                }
                // The residual opcode would sit one byte past the unconsumed block opcode. Its
                // label replaces the block's label, and the block label's average becomes opCost.
                if(this.dataPos+1<this.dataEnd && this.singleRun){
                    short nextCode=(short)(inputData[this.dataPos+1]&0xff);
                    if(nextCode == this.opResidualCos){
                        int labelIndex=findLabel(label);
                        label="DCOS";
                        if(labelIndex!=-1 && this.labelCounts[labelIndex]>=minSamples) {
                            opCost=this.labelTimes[labelIndex]/this.labelCounts[labelIndex];
                        }else{
                            label+="_NM";
                        }
                    }else if(nextCode == this.opResidualVqD || nextCode == this.opResidualVqA){
                        if(nextCode == this.opResidualVqD) {
                            int labelIndex=findLabel(label);
                            label="DVQD";
                            if(labelIndex!=-1 && this.labelCounts[labelIndex]>=minSamples) {
                                opCost=this.labelTimes[labelIndex]/this.labelCounts[labelIndex];
                                // divisor 0 marks a VQ residual whose time is split over the
                                // quadrants it codes; they are counted after the decode.
                                divisor=0;
                            }else{
                                label+="_NM";
                            }
                        }else{
                            int labelIndex=findLabel(label);
                            label="DVQA";
                            if(labelIndex!=-1 && this.labelCounts[labelIndex]>=minSamples) {
                                opCost=this.labelTimes[labelIndex]/this.labelCounts[labelIndex];
                                divisor=0;
                            }else{
                                label+="_NM";
                            }
                        }
                    }else if(nextCode == this.opResidualPixel){
                        int labelIndex=findLabel(label);
                        label="DPEL";
                        if(labelIndex!=-1 && this.labelCounts[labelIndex]>=minSamples) {
                            opCost=this.labelTimes[labelIndex]/this.labelCounts[labelIndex];
                        }else{
                            label+="_NM";
                        }
                    }
                }
                int labelId;
                if((labelId=labelToMeasure(label))!=-1){
                    // Decodes the block benchmarkRepeats times. It also sets residualFlags, which
                    // the quadrant count below reads, so that count must come after this call.
                    int elapsed=benchmarkBlockRepeat(i,y,mv,op,j,blockNextOp,dir,out,benchmarkRepeats);
                    if(divisor==0){
                        // one share for each quadrant that the residual's own flags mark
                        int mask=0x88;
                        // Masks 0x88, 0x44, 0x22 and 0x11 pair each quadrant's high and low flag
                        // bits, so a quadrant counts if either bit is set: flags 0x91 give
                        // quadrants 0 and 3, divisor 2.
                        for(int quadrant=0;quadrant<4;quadrant++){
                            if((this.residualFlags&mask)>0){
                                divisor++;
                            }
                            mask>>=1;
                        }
                    }
                    // Example: 30 ms for the repeats, opCost 10, overheadCost 2 and divisor 2 add
                    // (30-10-2)/2 = 9 to the label's total.
                    this.labelTimes[labelId]+=(elapsed-opCost-overheadCost)/divisor;
                    this.labelCounts[labelId]++;
                }else{
                    // A block that is not timed is still decoded once, which moves the cursors on
                    // to the next block.
                    benchmarkBlockRepeat(i,y,mv,op,j,blockNextOp,dir,out,1);
                }
                i+=8*dir;
                j+=2*dir;
            }
            dir*=-1;
        }

    }
    // measures the fixed cost of saving and restoring a block
    private int benchmarkBlock(int x,int y,int[] mv,short op,int mvIndex,boolean nextOp,int dir,short[] out, int repeats){
        // Does the same pixel and cursor save and restore as benchmarkBlockRepeat but no decode,
        // so subtracting its time from a measured block leaves the decode time.
        short[] backupBlock=new short[8*8];
        for(int row=0;row<8;row++){
            int pixelPos=(y+row)*width+x;
            int backupPos=row*8;
            for(int col=0;col<8;col++){
                backupBlock[backupPos++]=outputPixels[pixelPos++];
            }
        }
        int savedDataPos=this.dataPos;
        int savedCoeffPos=this.coeffPos;
        int savedRunCount=this.runCount;
        boolean savedNextOp=nextOp;
        short savedOp=op;

        long startTime=System.currentTimeMillis();

        for(int repeat=0;repeat<repeats;repeat++){
            this.dataPos=savedDataPos;
            this.coeffPos=savedCoeffPos;
            this.runCount=savedRunCount;
            boolean blockNextOp=savedNextOp;
            short blockOp=savedOp;
            for(int row=0;row<8;row++){
                int pixelPos=(y+row)*width+x;
                int backupPos=row*8;
                for(int col=0;col<8;col++){
                    outputPixels[pixelPos++]=backupBlock[backupPos++];
                }
            }
        }
        return (int)(System.currentTimeMillis()-startTime);
    }
    // decodes one block repeatedly, restoring pixels and stream state each time, and returns the elapsed time
    private int benchmarkBlockRepeat(int x,int y,int[] mv,short op,int mvIndex,boolean nextOp,int dir,short[] out, int repeats){
        // Every pass starts from the same pixels and the same dataPos, coeffPos and runCount, so
        // each pass decodes the same bytes. After the last pass the pixels and cursors are as one
        // decode leaves them. The body repeats renderFrame's dispatch for one block, with x, y and
        // mvIndex in place of i, y and j.
        short[] backupBlock=new short[8*8];
        for(int row=0;row<8;row++){
            int pixelPos=(y+row)*width+x;
            int backupPos=row*8;
            for(int col=0;col<8;col++){
                backupBlock[backupPos++]=outputPixels[pixelPos++];
            }
        }
        int savedDataPos=this.dataPos;
        int savedCoeffPos=this.coeffPos;
        int savedRunCount=this.runCount;
        boolean savedNextOp=nextOp;
        short savedOp=op;

        long startTime=System.currentTimeMillis();

        for(int repeat=0;repeat<repeats;repeat++){
            this.dataPos=savedDataPos;
            this.coeffPos=savedCoeffPos;
            this.runCount=savedRunCount;
            boolean blockNextOp=savedNextOp;
            short blockOp=savedOp;
            for(int row=0;row<8;row++){
                int pixelPos=(y+row)*width+x;
                int backupPos=row*8;
                for(int col=0;col<8;col++){
                    outputPixels[pixelPos++]=backupBlock[backupPos++];
                }
            }
            // blockNextOp false means the block continues a run and keeps the opcode passed in.
            if(blockNextOp && this.dataPos< this.dataEnd){
                blockOp=(short)(inputData[this.dataPos++]&0xff);
            }
            mv[0]=0;
            mv[1]=0;
            if(blockOp >= this.opRunFirst && blockOp <= this.opRunLast) {
                this.runCount=(inputData[this.dataPos++]&0xff) - this.opRepeatFirst + 2;
                blockOp -= (this.opRunFirst - this.opRepeatPrev);
                this.prevMode=blockOp;
            }else if(blockOp >= this.opRepeatFirst && blockOp <= this.opRepeatLast) {
                this.runCount=blockOp - this.opRepeatFirst + 2;
                blockOp = this.prevMode;
            }
            if(this.runCount>1){
                this.singleRun=false;
            }else{
                this.singleRun=true;
            }
            if(blockOp<=this.opIntraMax){
                if(blockOp == this.opRepeatPrev) {
                    this.runCount--;
                }else if(blockOp <= this.opMvTableEnd){
                    mv[0]=(blockOp-this.opMvZero)/11 - 5;
                    mv[1]=(blockOp-this.opMvZero)%11 - 5;
                    copyBlockMotion(x,y,x,y,mv,8,out,this.width,this.height,this.outputPixels,this.width,this.height,this.colorMode);
                }else if(blockOp <= this.opMvTableLimit){
                    mv[0]=blockOp-this.opMvTableBase - 60*((this.inputData[this.coeffPos]&0xff)>>7);
                    mv[1]=(this.inputData[this.coeffPos]&0x7f) - 60;
                    this.coeffPos++;
                    copyBlockMotion(x,y,x,y,mv,8,out,this.width,this.height,this.outputPixels,this.width,this.height,this.colorMode);
                }else if(blockOp == this.opMvExplicit){
                    mv[0]=(this.inputData[this.coeffPos++]&0xff)-128;
                    mv[1]=(this.inputData[this.coeffPos++]&0xff)-128;
                    copyBlockMotion(x,y,x,y,mv,8,out,this.width,this.height,this.outputPixels,this.width,this.height,this.colorMode);
                }else if(blockOp == this.opPredMv){
                    predictMotion(x,y,mvIndex,mv);
                    if(!(mv[0]==0 && mv[1]==0)){
                        copyBlockMotion(x,y,x,y,mv,8,out,this.width,this.height,this.outputPixels,this.width,this.height,this.colorMode);
                    }
                    this.runCount--;
                }
            }else if(blockOp <= this.opDiagTopRight){
                if(blockOp == this.opCopyAbove || blockOp == this.opCopyBelow ) {
                    copyAbove(x,y,blockOp,this.outputPixels);
                }else if(blockOp == this.opCopyLeft || blockOp == this.opCopyRight ) {
                    copyLeft(x,y,blockOp,this.outputPixels);
                }else if(blockOp <= this.opInterpLast ) {
                    blendEdges(x,y,blockOp,this.outputPixels);
                }else if(blockOp <= this.opDiagLeftLast ) {
                    blendDiagonalA(x,y,blockOp,this.outputPixels);
                }else if(blockOp <= this.opDiagTopRight ) {
                    blendDiagonalB(x,y,blockOp,this.outputPixels);
                }
                this.runCount--;
            }else if(blockOp>=this.opAverage){
                if(blockOp == this.opAverage ) {
                    this.coeffPos+=decodeDcBlock(x,y,inputData,this.coeffPos,this.outputPixels);
                }else if(blockOp == this.opVq1 || blockOp == this.opHcvq1 || (blockOp==this.opHcvqAdaptive && (inputData[this.coeffPos]&0x3)==0) ) {
                    this.coeffPos+=decodeSplitBlock(x,y,blockOp,inputData,this.coeffPos,this.outputPixels);
                }else if(blockOp == this.opVq2 || blockOp == this.opHcvq2 || blockOp == this.opHcvq3 || (blockOp==this.opHcvqAdaptive && (inputData[this.coeffPos]&0x3)!=0) ) {
                    this.coeffPos+=decodeMacroBlock(x,y,blockOp,inputData,this.coeffPos,this.outputPixels);
                }else if(blockOp == this.opCos || blockOp == this.opAcos ) {
                    if((frameMode&~0xffff)==0x06010000) {
                        this.coeffPos+=decodeIntraBlock(x,y,blockOp,inputData,this.coeffPos,this.outputPixels);
                    }else if((frameMode&~0xffff)==0x05030000){
                        this.coeffPos+=decodeIntraDct(x,y,blockOp,inputData,this.coeffPos,this.outputPixels);
                    }
                }
            }
            if(this.dataPos< this.dataEnd && this.singleRun){
                short nextCode=(short)(inputData[this.dataPos]&0xff);
                if(nextCode == this.opResidualCos){
                    this.dataPos++;
                    this.coeffPos+=decodeDctBlock(x,y,inputData,this.coeffPos,this.outputPixels);
                }else if(nextCode == this.opResidualVqD || nextCode == this.opResidualVqA){
                    this.dataPos++;
                    // Keeps the VQ residual's first byte for analyzeFrame's quadrant count.
                    this.residualFlags=inputData[this.coeffPos]&0xff;
                    this.coeffPos+=decodeQuadBlock(x,y,nextCode,inputData,this.coeffPos,this.outputPixels);
                }else if(nextCode == this.opResidualPixel){
                    this.dataPos++;
                    this.coeffPos+=decodePixelResidual(x,y,inputData,this.coeffPos,this.outputPixels);
                }
            }
            //commit motion vectors
            motionVectors[mvIndex] = (short)mv[0];
            // Every pass writes the same vector here, so the repetitions leave motionVectors as a
            // single decode would.
            motionVectors[mvIndex+1] = (short)mv[1];
        }
        return (int)(System.currentTimeMillis()-startTime);
    }
}
