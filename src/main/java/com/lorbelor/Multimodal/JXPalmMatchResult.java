package com.lorbelor.Multimodal;

/**
 * 匹配结果
 */
public class JXPalmMatchResult {
    /**
     * 错误码: palmMatch sets code to 0, or to the negative native result on failure.
     */
    public int code;
    //匹配得分
    public int veinScore;
    public int printScore;
    //匹配用户
    public String userId;
    public String index;

    public JXPalmMatchResult() {

    }

    public JXPalmMatchResult(int code, int veinScore, int printScore) {
        this.code = code;
        this.veinScore = veinScore;
        this.printScore = printScore;
    }
}
