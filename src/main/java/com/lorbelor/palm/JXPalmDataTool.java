package com.lorbelor.palm;

/**
 * 本地数据库（内存）
 * 对底层模板库接口的简单封装
 */
public class JXPalmDataTool {

    /**
     * Stored IDs take the form userId + "_@_" + palmIndex, so one user can hold several palms. The
     * tag has no regex metacharacters, so split treats it literally.
     */
    private static final String SPLIT_TAG = "_@_";

    /**
     * 初始化一个数据组
     *
     * @param groupName 数据组名称
     */
    public static synchronized void initGroup(String groupName) {
        JXPalmSDK.jxInitGroup(groupName);
    }

    /**
     * 添加模板到数据库（内存）
     *
     * @param groupName   数据库名称
     * @param userId      用户ID
     * @param palmIndex   手索引
     * @param regTemplate 静脉/字纹 特征
     */
    public static synchronized void dbAdd(String groupName, String userId, int palmIndex, byte[] regTemplate) {
        // For example, user "42" with palm 1 is stored as "42_@_1".
        JXPalmSDK.jxAddPalm(groupName, userId + SPLIT_TAG + palmIndex, regTemplate);
    }

    /**
     * 从数据库中删除一条数据
     *
     * @param groupName 数据库名称
     * @param userId    用户ID
     * @param palmIndex 手掌索引
     * @return 删除结果
     */
    public static synchronized int dbDel(String groupName, String userId, int palmIndex) {
        return JXPalmSDK.jxDelPalm(groupName, userId + SPLIT_TAG + palmIndex);
    }

    public static synchronized int dbDel(String groupName, String userId) {
        // Removes every palm of the user, whatever its index.
        return JXPalmSDK.jxDelPalmByUserId(groupName, userId);
    }

    /**
     * 数据库中数据数量
     *
     * @param groupName 数据库名称
     * @return 数据数量
     */
    public static int dbCount(String groupName) {
        // There is no lock here; jxPalmCount takes the JXPalmSDK lock itself.
        return JXPalmSDK.jxPalmCount(groupName);
    }


    public static synchronized int dbIdentify(String groupName, byte[] verTemplate, String[] userId) {
        String[] idAndIndex = new String[1];
        // The native match writes into both slots; only the ID is returned.
        int[] scores = new int[2];

        int ret = JXPalmSDK.jxFastMatchByFeature(groupName, verTemplate, idAndIndex, scores);
        // If there is no ID, userId[0] is left untouched and only the return code reports the
        // outcome.
        if (idAndIndex[0] != null) {
            // 去掉手掌索引后缀，只保留用户ID
            String[] parts = idAndIndex[0].split(SPLIT_TAG);
            // Everything before the first tag is returned as the user ID.
            userId[0] = parts[0];
        }
        return ret;
    }

    /**
     * 清空数据库
     *
     * @param groupName 库名称
     */
    public static synchronized int dbClear(String groupName) {
        return JXPalmSDK.jxClearPalms(groupName);
    }
}
