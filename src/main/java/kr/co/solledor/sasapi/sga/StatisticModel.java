package kr.co.solledor.sasapi.sga;

public class StatisticModel {
	int maxSymbol;          //심볼 수
	int totalFreq;          //누적 빈도 합계
	int freqLimit;          //빈도 재조정 한계값
	int increment;          //빈도 증가량

	int[] cumFreq;          //누적 빈도
	int[] freq;             //빈도
	int[] indexOf;          //심볼 -> 위치
	int[] symbolAt;         //위치 -> 심볼

	public StatisticModel()
	{
		maxSymbol = 0;
		totalFreq = 0;
		freqLimit = 0;
		increment = 0;
	}
}
