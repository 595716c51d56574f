/*
 * Turns a compressed byte stream into text in fixed stages. Two adaptive arithmetic-coded streams
 * are decoded, and the second supplies values for the zeros of the first. Zero runs are then
 * expanded, and a move-to-front step and a Burrows–Wheeler transform are reversed. Last, the bytes
 * are reread as EUC-KR. decompress is the entry point. It calls decodeStream, which drives every
 * other method in a fixed order and works through static fields (bitPos, indData, indRL, indDec,
 * result). decodeStream resets those fields at its start, and decompress reads only result
 * afterwards.
 */
package kr.co.solledor.sasapi.sga;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import kr.co.solledor.sasapi.common.Logger;

public class SGAAlgorithm {
    /**
     * Index of the next element of the input array that readNumber and the table copies will read;
     * header reading and table extraction advance it in sequence.
     */
    private static int bitPos;

    /**
     * Reused in place by three stages: run-expanded values, then move-to-front output, then the
     * reversed BWT output that becomes the text.
     */
    private static int[] indDec = null;

    private static int[] indData;
    private static int[] indRL;
    /**
     * Stays null unless the decoded text contains "B|A"; decompress returns null in that case.
     */
    private static String result;

    public static String decompress(byte[] indIn, int sizeOriginalInd)
    {
        int[] values = new int[indIn.length];

		// byte -> int
        for (int i = 0; i < indIn.length; i++) {
        	// Java bytes are signed, so 0xFF arrives as -1; masking gives 255, keeping every value
        	// in 0..255 as readNumber's 0x80 test expects.
        	if (indIn[i] < 0) {
        		values[i] = indIn[i] & 0xff; // 음수처리 (cs, java[-128, 127])
        	} else {
        		values[i] = indIn[i];
        	}
        }

        if (values.length > 0) {
        	decodeStream(values, values.length);

        	if (result != null)
        		return result;
        }

        return null;
    }

	/**
	 * 산술 복호화, 런렝스 복원, MTF 역변환, BWT 역변환 순으로 스트림을 풀어 result에 저장한다.
	 *
	 * @param	in				바이트 값 배열
	 * @param	sizeOriginalInd	입력 길이
	 * @return	항상 0
	 */
	private static int decodeStream(int[] in, Integer sizeOriginalInd)
	{
		// Only UnsupportedEncodingException is caught here; runtime exceptions from malformed
		// input reach the caller of decompress.
		try {

		// Both fields are cleared first so a previous call's cursor or text cannot leak into this
		// decode.
		bitPos = 0;
		result = null;
		StatisticModel ind_sm = new StatisticModel();
		StatisticModel rl_sm = new StatisticModel();

		// Header slots: [1] BWT primary index, [2]/[3] alphabet size and symbol count of the first
		// stream, [4] its table byte length, [5]/[6]/[7] the same for the second stream; [0] only
		// has to be positive and is later reused for the decoded length.
		int[] ind_cod = new int[8];
		int[] ind_cod_cs = new int[18];
		int[] rl_cod_cs = new int[18];
		Arrays.fill(ind_cod_cs, 0);
        Arrays.fill(rl_cod_cs, 0);
        Arrays.fill(ind_cod, 0);

        // Returning 0 here leaves result null, so decompress reports failure.
        ind_cod[0] = readNumber(in);
        if (ind_cod[0] <= 0) return 0;

        ind_cod[1] = readNumber(in);
        if (ind_cod[1] <= 0) return 0;

        ind_cod[2] = readNumber(in);
        ind_cod[3] = readNumber(in);

        ind_cod[4] = readNumber(in);
        ind_cod[5] = readNumber(in);
        ind_cod[6] = readNumber(in);
        ind_cod[7] = readNumber(in);

        // Both coded tables must fit in the bytes left after the header; with 100 bytes and a
        // 10-byte header, 60+30 passes and 60+31 fails.
        if (ind_cod[4] + ind_cod[7] > sizeOriginalInd - bitPos)
        {
            return 0;
        }

		int[] exp_ind_table = new int[ind_cod[4]];
		int[] exp_rl_table = new int[ind_cod[7]];
		int pos = 0;
		
        while (pos < ind_cod[4]) 
        {
            exp_ind_table[pos++] = in[bitPos];
            bitPos++;
        }

        pos = 0;
        while (pos < ind_cod[7]) 
        {
            exp_rl_table[pos++] = in[bitPos];
            bitPos++;
        }

        // Note the argument order: symbol count is ind_cod[3], alphabet size ind_cod[2]; the first
        // model rescales at 127, the second at 16383.
        ArithCoderInit(ind_cod_cs, ind_cod[3], ind_cod[2]);
        StatisticModelInit(ind_sm, ind_cod[2], 127);

        // Slot 17 tells readBit where this table ends.
        ind_cod_cs[17] = ind_cod[4]; // 입력 길이

        resetModel(ind_sm);
        // The bit buffer must be cleared and decodeBits must prime the 16-bit code register before
        // any decodeSymbol call.
        resetBitState(ind_cod_cs);
        decodeBits(ind_cod_cs, exp_ind_table);

        indData = new int[2 * ind_cod_cs[0]];
        int max_indData = 2 * ind_cod_cs[0];

        int j = 0;
        if (ind_cod_cs[0] > 0) 
        {
            do
            {
                int symbol;
                // The symbol is looked up before updateModel, because updating may swap table
                // positions and change what this index maps to.
                int index = decodeSymbol(ind_cod_cs, ind_sm, exp_ind_table);
                symbol = symbolAt(ind_sm, index);

                if (ind_cod_cs[15] >= max_indData)
                {   
                    int[] tmp = Arrays.copyOf(indData, max_indData);
                    indData = new int[max_indData << 1];
                    max_indData = max_indData << 1;
                    indData = Arrays.copyOf(tmp, max_indData);
                }

                indData[ind_cod_cs[15]++] = symbol;
                updateModel(ind_sm, index);
            } while (++j < ind_cod_cs[0]);
        }

        // Slot 15 counted every stored symbol, so this is the length of indData's valid part.
        int out_max_len = ind_cod_cs[15];

        releaseModel(ind_sm);

        // The second stream is decoded only when the header gives it a nonzero symbol count.
        if (ind_cod[6] > 0)
        {
            ArithCoderInit(rl_cod_cs, ind_cod[6], ind_cod[5]);
            StatisticModelInit(rl_sm, ind_cod[5], 16383);

            rl_cod_cs[17] = ind_cod[7];

            resetModel(rl_sm);
            resetBitState(rl_cod_cs);
            decodeBits(rl_cod_cs, exp_rl_table);

            indRL = new int[2 * rl_cod_cs[0]];
            int max_indRL = 2 * rl_cod_cs[0];

            j = 0;
            if (rl_cod_cs[0] > 0)
            {
                do
                {
                    int symbol;
                    int index = decodeSymbol(rl_cod_cs, rl_sm, exp_rl_table);
                    symbol = symbolAt(rl_sm, index);

                    if (rl_cod_cs[15] >= max_indRL)
                    {
                        int[] tmp = Arrays.copyOf(indRL, max_indRL);
                        indRL = new int[max_indRL << 1];
                        max_indRL = max_indRL << 1;
                        indRL = Arrays.copyOf(tmp, max_indRL);
                    }

                    indRL[rl_cod_cs[15]++] = symbol;
                    updateModel(rl_sm, index);
                } while (++j < rl_cod_cs[0]);
            }

            releaseModel(rl_sm);
        }

        // Example with alphabet size 200: a value 5 becomes 4, and a 0 whose run entry is 3
        // becomes 202; afterwards 0 and 1 are run digits, 255 and above are escapes, and the rest
        // are literal values plus one.
        ArrayRL2Ind(indData, indRL, out_max_len, ind_cod[2]);

        // 런렝스 복원
		int l = 0;
		int max_data = 2 * out_max_len;
		indDec = new int[2 * out_max_len];
		int x = 0;
		int decodedLen;

		if (out_max_len > 0) {
			decodeLoop:
			while (true) {
				int ind = indData[x];
				// Consecutive 0/1 values form a bijective base-2 count read most-significant
				// first, each 0 adding 1 and each 1 adding 2 after doubling: [0]→1, [1]→2,
				// [0,0]→3, [1,0]→5 zeros.
				if (indData[x] == 0 || ind == 1) {
					// 0과 1로 이루어진 구간은 0의 반복 횟수를 나타낸다
					int dat = 0;
					int num = 0;

					do {
						dat = dat << 1;
						if (ind != 0) {
							if (ind == 1) dat = dat + 2;
						} else {
							dat++;
						}

						if (++x >= out_max_len) break;
						ind = indData[x];
					} while (indData[x] == 0 || ind == 1);

					// The digit loop has already stepped onto the next non-digit, so stepping back
					// lets the shared ++x below land on it.
					--x;
					if (dat <= 0) {
						if (++x >= out_max_len) {
							decodedLen = l;
							break;
						}
						continue;
					}

					do {
						// Output grows by doubling when full, since run expansion can exceed the
						// initial 2× estimate.
						if (l >= max_data) {
							int[] tmp = Arrays.copyOf(indDec, max_data);
							indDec = new int[max_data << 1];
							max_data = max_data << 1;

							for (int i = 0; i<tmp.length; i++) {
								indDec[i] = tmp[i];
							}
						}

						if (indDec == null) {
							decodedLen = -5;
							break decodeLoop;
						}
	
						indDec[l] = 0;
						++l;
					} while (++num < dat);

					if (++x >= out_max_len) {
						decodedLen = l;
						break;
					}
				} else {
					// An escape consumes the following element: nonzero gives marker -1, zero
					// gives -2, which the move-to-front step treats as positions 255 and 254.
					if (ind >= 255) {
						x++;
						if (indData[x] != 0) {
							if (l >= max_data) {
								int[] tmp = Arrays.copyOf(indDec, max_data);
								indDec = new int[max_data << 1];
								max_data = max_data << 1;

								for (int i = 0; i<tmp.length; i++) {
									indDec[i] = tmp[i];
								}
							}

							if (indDec == null) {
								decodedLen = -5;
								break;
							}
	
							indDec[l] = -1;
							++l;
							
						} else {
							if (l >= max_data) {
								int[] tmp = Arrays.copyOf(indDec, max_data);
								indDec = new int[max_data << 1];
								max_data = max_data << 1;

								for (int i = 0; i<tmp.length; i++) {
									indDec[i] = tmp[i];
								}
							}

							if (indDec == null) {
								decodedLen = -5;
								break;
							}
	
							indDec[l] = -2;
							++l;
						}
					} else {
						// Literals 2..254 become positions 1..253; together with run zeros and the
						// two markers, every position 0..255 is reachable.
						ind--;
						if (l >= max_data) {
							int[] tmp = Arrays.copyOf(indDec, max_data);
							indDec = new int[max_data << 1];
							max_data = max_data << 1;

							for (int i = 0; i<tmp.length; i++) {
								indDec[i] = tmp[i];
							}
						}

						if (indDec == null) {
							decodedLen = -5;
							break;
						}
	
						indDec[l] = ind;
						++l;
					}
					
					if (++x >= out_max_len) {
						decodedLen = l;
						break;
					}
				}
			}
		} else {
			decodedLen = 0;
		}

		// ind_cod[0] now holds the decoded length used by both following stages; -5 aborts with
		// result still null.
		ind_cod[0] = decodedLen;
		if (ind_cod[0] == -5) {
			if (null != indData) indData = null;
			if (null != indRL) indRL = null;
			return 0;
		}
		
		// RevMtfTransform
		int n = ind_cod[0];
		int ptr = 0;

		int[] mtfTable = new int[256];
		for (int i=0;i<256;i++) {
			mtfTable[i] = i;
		}
		
		if (n > 0) {
			// tmp always mirrors mtfTable[1], and the w==1 branch uses it as the value to bring to
			// the front.
			int tmp = mtfTable[1];
			do {
				int w = indDec[ptr];
				if (w == -1) w = 0xff;
				else if (w == -2) w = 0xfe;

				indDec[ptr] = mtfTable[w];

				// Position 0 leaves the table unchanged; position 1 swaps with 0; deeper positions
				// move to slot 1, not 0. Example [a,b,c,d] with w=3 outputs d and gives [a,d,b,c];
				// a following w=1 outputs d and gives [d,a,b,c].
				if (w <= 1) {
					if (w == 1) {
						int first = tmp;
						tmp = mtfTable[0];
						mtfTable[1] = mtfTable[0];
						mtfTable[0] = first;
					}
				} else {
					// 1..w-1 위치를 한 칸씩 뒤로 밀고 꺼낸 값을 1번 위치에 둔다
					int k = w;
					w--;
					do {
						mtfTable[k] = mtfTable[k - 1];
						k--;
					} while (--w != 0);
					tmp = indDec[ptr];
					mtfTable[1] = indDec[ptr];
				}
			} while (++ptr < n);
		}

		// reverseBwtTransform
		n = ind_cod[0];
		// The primary index is shifted by one because entry 0 of indData_rev is reserved for the
		// end sentinel.
		ptr = ind_cod[1] + 1;
		int size = n + 1;
				
		int[] indData_rev = new int[4 * size];
		
		int ind = n;
		if (ind > 0)
		{
			do
			{
				// Values are stored plus one so that 0 is free to mark the sentinel, which the
				// next two lines swap into the primary position.
				indData_rev[ind] = indDec[ind-1] + 1;
				--ind;
			} while (ind > 0);
		}
		indData_rev[0] = indData_rev[ptr];
		indData_rev[ptr] = 0;

		int[] counts = new int[1028];
		int[] transform = new int[size << 2];
		
		int[] cursor = new int[1028];
		ind = size;
		if (ind > 0)
		{
			x = 0;
			do
			{
				ind--;
				int xf = indData_rev[x++];
				counts[xf]++;
			} 
			while (ind != 0);
		}

		// cursor[k] becomes the start, in sorted order, of value k (prefix sums of counts), so
		// transform records each position's rank: the LF mapping.
		cursor[0] = 0;
		for (int k = 1; k <= 256; k++)
		{
			cursor[k] = counts[k - 1] + cursor[k - 1];
		}

		ind = size;
		if (ind > 0)
		{
			x = 0;
			do
			{
				int xf = indData_rev[x++];
				transform[x-1] = cursor[xf];
			
				ind--;
				cursor[xf]++;
			} while (ind != 0);
		}

		// Following transform from the primary index walks the text backwards, so indDec is filled
		// from index n-1 down to 0; the first visit is the sentinel and is skipped.
		x = ptr;

		int i = 1;
		ptr = n;
		if (size > 0)
		{
			do
			{
				// Subtracting one undoes the +1 shift applied when indData_rev was filled.
				if (i > 1) indDec[ptr] = (indData_rev[x] & 0xFF) - 1; // int 변환
				++i;
				x = transform[x];
				--ptr;
			} while (i <= size);
		}

		char[] szDecoded = new char[ind_cod[0]];
		for (int dn = 0; dn < ind_cod[0]; dn++)
			szDecoded[dn] = (char)indDec[dn];
		
	    String szResult = new String(szDecoded);
	    
	    // ISO-8859-1 maps each char 0..255 to one identical byte, so EUC-KR then merges two-byte
	    // sequences into single characters.
	    String text = new String(szResult.getBytes("iso-8859-1"), "euc-kr");
 		
 		if (text.indexOf("B|A")==-1)
 		{
 			Logger.log("reverseBwtTransform 실패!");
 		}
 		else
 		{
 			Logger.log("reverseBwtTransform 성공!");
 			result = text;
 		}

        indData = null;
        indRL = null;

        } catch (UnsupportedEncodingException e) {
        	e.printStackTrace();
        }
        
        // Success is signalled through result, not the return value.
        return 0;
	}
	
	/**
	 * 7비트 단위 가변 길이 정수를 읽는다. 0x80 이상인 바이트는 다음 바이트가 이어짐을 뜻한다.
	 *
	 * @param	in	바이트 값 배열
	 * @return	읽은 값
	 */
	private static int readNumber(int[] in)
	{
		// Big-endian 7-bit groups with the high bit as continuation: 0x81 0x05 gives 1, then
		// (1<<7)+5 = 133.
		int n = 0;

		int cur_data;
		do
		{
			cur_data = in[bitPos];

			bitPos++;
			
			if (cur_data >= 0x80)
			{	
				n = (n << 7) + (cur_data - 0x80);
			}
			else 
			{
				n = (n << 7) + cur_data;
			}

		} while (cur_data >= 0x80);

		return n;
	}

	/**
	 * 산술 복호기 상태 배열을 초기화한다.
	 *
	 * @param	coder	상태 배열
	 * @param	nFirst	복호할 심볼 수
	 * @param	nHigh	심볼 종류 수
	 * @return	int[]
	 */
	private static int[] ArithCoderInit(int[] coder, int nFirst, int nHigh)
	{
		// 2: 코드 비트 수, 3: 최대값, 4: 1/4, 5: 1/2, 6: 3/4, 7: low, 8: high, 10: code,
		// 11: 비트 버퍼, 12: 남은 비트 수, 13: 입력 끝 이후 읽은 횟수, 15: 출력 수, 16: 읽기 위치, 17: 입력 길이
		
		coder[0] = nFirst;
		// A 16-bit coder: slot 3 is the top value, slots 4–6 the quarter, half and three-quarter
		// thresholds used in renormalization.
		coder[1] = nHigh;

		coder[2] = 0x10;
		coder[3] = 65535;
		coder[4] = 16384;
		coder[5] = 32768;
		coder[6] = 49152;

		// Clears low, high, code, bit buffer and every counter, including the read position in
		// slot 16.
		int i = 7;
		do
		{
			coder[i++] = 0;
		} while (i <= 17);

		return coder;
	}
	
	private static int[] resetBitState(int[] coder)
	{
		coder[12] = 0;
		coder[13] = 0;
		return coder;
	}

	private static void StatisticModelInit(StatisticModel sm, int maxSymbol, int freqLimit)
	{
		sm.freqLimit = freqLimit;
		sm.maxSymbol = maxSymbol;
		sm.increment = 1;
		sm.totalFreq = 0;

        // cumFreq and freq are indexed by position 0..maxSymbol; indexOf is indexed by symbol.
        sm.cumFreq = new int[(maxSymbol + 1) << 1];
        sm.freq = new int[(maxSymbol + 1) << 1];

        sm.indexOf = new int[maxSymbol + 1];
        sm.symbolAt = new int[maxSymbol + 1];

        Arrays.fill(sm.cumFreq, 0);
        Arrays.fill(sm.freq, 0);
        Arrays.fill(sm.indexOf, 0);
        Arrays.fill(sm.symbolAt, 0);

        resetModel(sm);
	}

	private static StatisticModel resetModel(StatisticModel sm)
	{
		int i = 0;
		if (sm.maxSymbol > 0) {
			do {
				// Positions 1..maxSymbol hold symbols 0..maxSymbol-1; position 0 is a sentinel.
				sm.indexOf[i] = i + 1;
				sm.symbolAt[i + 1] = i;
			} while (++i < sm.maxSymbol);
		}

		i = 0;

		do {
			sm.freq[i] = 1;
            // Every symbol starts at frequency 1 with cumulative counts falling by position:
            // maxSymbol 3 gives cumFreq [3,2,1,0] and totalFreq 3.
            sm.cumFreq[i] = (sm.maxSymbol & 0xffff) - i;
        } while (++i <= sm.maxSymbol);

		// Keeping freq[0] above any reachable frequency stops updateModel's upward search at
		// position 1.
		sm.freq[0] = 1 + (sm.freqLimit & 0xffff);
		sm.totalFreq = sm.cumFreq[0];

		return sm;
	}

	private static int decodeBits(int[] coder, int[] indic)
	{
		int num_bits;
		int i = 0;

		num_bits = coder[2];
		coder[10] = 0;
		if (num_bits > 0)
		{
			do
			{
				i++;

				int BIT = readBit(coder, indic);
				// The first 16 bits enter the code register most-significant first.
				coder[10] = BIT + 2 * coder[10];
			} while (i < num_bits);
		}

		coder[7] = 0;
		coder[8] = coder[3];

		return coder[3];
	}

	private static int readBit(int[] coder, int[] indic)
	{
		int read_pos;
		int data;
		int readsPastEnd;
		int bitsLeft = coder[12];
		int byte_arr_len = coder[17];

		if (bitsLeft != 0)
		{
			int dt = coder[11];

			// Bits leave each byte least-significant first.
			coder[11] = dt >> 1;
			coder[12]--;
			return dt & 0x1;
		}

		read_pos = coder[16];
		if (read_pos < byte_arr_len)
		{
			data = indic[read_pos];
			coder[11] = data;
			coder[16] = read_pos + 1;
			coder[12] = 8; // 8 bit
			data = coder[11];

			coder[11] = data >> 1;
			coder[12]--;

			return data & 1;
		}
		else
		{
			// 입력이 끝난 뒤에는 남은 버퍼로 제한된 횟수만 더 읽는다
			readsPastEnd = coder[13] + 1;
			coder[13] = readsPastEnd;

			if (readsPastEnd <= coder[2] - 2)
			{
				coder[12] = 8;
				data = coder[11];

				coder[11] = data >> 1;
				coder[12]--;

				return data & 1;
			}

			return 0;
		}
	}

	private static int decodeSymbol(int[] coder, StatisticModel sm, int[] indic)
	{
		int range = coder[8] - coder[7] + 1;
		int totalFreq = sm.totalFreq;
		// Scales the code into frequency units. Example: low 0, high 65535, total 3, code 30000
		// gives cum 1; with cumFreq [3,2,1,0] the search stops at position 2, the first with
		// cumFreq ≤ cum.
		int cum = (((coder[10] - coder[7] + 1) * totalFreq) - 1) / range;
		int i = 1;
		if (sm.cumFreq[1] > cum)
		{
			do
			{
				i++;
			} while (sm.cumFreq[i] > cum);
		}
		else
		{
			i = 1;
		}

		// high is narrowed using the old low, so it must come before low is moved on the next
		// line.
		coder[8] = (range * sm.cumFreq[i - 1] / sm.totalFreq) + coder[7] - 1;
		int tf = range * sm.cumFreq[i];

		coder[7] = coder[7] + (tf / sm.totalFreq);

		while (true)
		{
			// Renormalization repeats until the interval spans the midpoint without straddling the
			// quarter points; otherwise it shifts out a bit and pulls one more input bit into
			// code.
			if (coder[8] < coder[5])
			{
				coder[8] = 2 * coder[8] + 1;
				coder[7] = coder[7] << 1;

				coder[10] = coder[10] << 1;
				int BIT = readBit(coder, indic);

				coder[10] = coder[10] + BIT;
			}
			else
			{
				int j = coder[5];
				if (coder[7] < coder[5])
				{
					j = coder[4];
					// Only when low < 1/4 or high ≥ 3/4 is the interval wide enough to stop;
					// otherwise it is recentred by a quarter.
					if (coder[7] < coder[4] || coder[8] >= coder[6])
					{
						return i;
					}
				}
				coder[10] -= j;

				coder[7] = coder[7] - j;

				coder[8] = coder[8] - j;

				coder[8] = 2 * coder[8] + 1;
				coder[7] = coder[7] << 1;

				coder[10] = coder[10] << 1;
				int BIT = readBit(coder, indic);
				coder[10] = coder[10] + BIT;
			}
		}
	}

	private static int symbolAt(StatisticModel sm, int index)
	{
		if (index > sm.maxSymbol + 1)
		{
			// Only logs; the array access below still runs with the same index.
			Logger.log("***** OutOfIndex StatisticModel Symbol Table ****\n");
		}

		return sm.symbolAt[index];
	}

	private static int[] updateModel(StatisticModel sm, int index)
	{
		int i;
		int cum_freq;
		int j;
		int k;

		// Rescaling halves every frequency, rounding up so none drops to zero, and rebuilds
		// cumFreq from the highest position down.
		if (sm.totalFreq + sm.increment >= sm.freqLimit)
		{
			k = sm.maxSymbol;
			cum_freq = 0;
			if (sm.maxSymbol >= 0)
			{
				do
				{
					sm.freq[k] = (sm.freq[k] + 1) / 2;
					sm.cumFreq[k] = cum_freq;
					cum_freq += sm.freq[k];
					k--;
				} while (k >= 0);
			}
			sm.freq[0] = 1 + (sm.freqLimit & 0xffff);
		}

		j = index;
		// Finds the lowest position whose frequency the incremented symbol would exceed, keeping
		// freq non-increasing by position so frequent symbols are found sooner in decodeSymbol.
		if (sm.freq[index] + sm.increment > sm.freq[index - 1])
		{
			do
			{
				j -= 1;
			} while (sm.freq[j] + sm.increment > sm.freq[j - 1]);
		}

		// Swaps the two symbols in both maps so symbolAt and indexOf remain inverses.
		if (j < index)
		{
			i = sm.symbolAt[index];
			k = sm.symbolAt[j];
			sm.symbolAt[j] = i;
			sm.symbolAt[index] = k;
			sm.indexOf[k] = index;
			sm.indexOf[i] = j;
		}

		sm.freq[j] += 0xffff & sm.increment;

		while (j > 0)
		{
			--j;
			// Every position below j includes j's frequency in its cumulative count, so each gains
			// the increment.
			sm.cumFreq[j] = sm.cumFreq[j] + (0xffff & sm.increment);
		}

		sm.totalFreq = sm.cumFreq[0];
		return sm.cumFreq;

	}

	private static void releaseModel(StatisticModel sm)
	{
		// Dropping the arrays means the model must go through StatisticModelInit again before
		// reuse.
		sm.cumFreq = null;
		sm.freq = null;
		sm.indexOf = null;
		sm.symbolAt = null;
	}

    // 0인 값은 런 길이 배열의 값으로 바꾸고 나머지는 1씩 줄인다
    private static void ArrayRL2Ind(int[] indData, int[] indRL, int icomp_len, int maxVal)
    {
        int rlPos = 0;
        for (int i = 0; i < icomp_len; i++) {
            if (indData[i] != 0) {
                indData[i]--;
            } else {
                // Zeros consume run entries in order, so the count of zeros in indData must not
                // exceed the entries in indRL.
                indData[i] = indRL[rlPos++] + maxVal - 1;
            }
        }
    }
}
