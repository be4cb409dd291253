/*
 * Validates a file-service path. It fixes the leading slash and rejects any ".." segment at once.
 * It then applies the standard layout rule and, only if that fails, tries the wildcard whitelist
 * rules. The standard layout needs the first three segments to be the request's tenant ID, account
 * ID and a directory starting with the current year and two-digit month, unless that directory is
 * a fixed module. Tenant and account come from TAUtil on every call, and settings come from system
 * properties, where a tenant-prefixed key takes precedence.
 */
package kd.bos.fileservice.utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.bos.util.resource.Resources;

public class FilePathCheckUtil {

    //判断文件路径匹配时通配符
    public static final char ASTERISK_CHAR = '*';

    //白名单规则中的变量占位符
    private static final String TENANT_ID = "\\{TenantId}";
    private static final String ACCOUNT_ID = "\\{AccountId}";
    private static final String YEAR = "\\{Year}";
    private static final String MONTH = "\\{Month}";

    // 配置项：开关
    private static final String CHECK_ENABLE_KEY = "audit.fileservice.pathcheck.enable";

    // 配置项：白名单规则
    private static final String RULE_WHITELIST_KEY = "audit.fileservice.pathcheck.rule.whitelist";

    // 白名单默认配置
    private static final String DEFAULT_RULE_WHITELIST = "/tempfile/*,/previewcache/*,/rim/*";

    // 固定白名单模块：不校验日期目录
    private static final String[] DEFAULT_WHITE_MODULES ={
           "printfile","printtpl","importfile","exportfile","reportExcel"
    };

    public static final String PATH_PREFIX = "/";

    private static final Log logger = LogFactory.getLog(FilePathCheckUtil.class);
    public static final String TRUE_STR = "true";

    public static final String EMPTY_STR = "";
    public static final String BOS_FILESERVICE_SDK = "bos-fileservice-sdk";

    // 检查开关是否打开
    public static boolean isEnable() {
        // Only the exact lowercase "true" enables checking, and a missing property means disabled;
        // check does not consult this switch itself, so callers decide whether to run it.
        return TRUE_STR.equals(getProperty(CHECK_ENABLE_KEY));
    }

    /**
     * Every rejection comes back as a result object, not an exception. path must not be null,
     * because startsWith runs before any emptiness test.
     */
    public static FilePathCheckInfo check(String path) {
        // One character of a doubled leading slash is dropped, so "//t/a/m" becomes "/t/a/m"; a
        // relative "t/a/m" gets a slash prepended.
        if (path.startsWith(PATH_PREFIX + PATH_PREFIX)) {
            path = path.substring(1);
        }
        if (!path.startsWith(PATH_PREFIX)) {
            path = PATH_PREFIX + path;
        }
        if (hasParentSegment(path)) {
            return new FilePathCheckInfo(false, Resources.getString("path不能包含上级目录！",
                    "FilePathCheckUtil_7", BOS_FILESERVICE_SDK,
                    new Object[0]));
        }
        FilePathCheckInfo filePathCheckInfo = checkStandardRule(path);

        // Rules are loaded only after a standard-rule failure; the first match wins and overwrites
        // the result's fields in place, clearing the message.
        if (!filePathCheckInfo.isLegal) {
            List<String> ruleWhitelist = getRuleWhitelist();
            for(String rule:ruleWhitelist) {
                if (isMatch(path, rule)) {
                    filePathCheckInfo.isLegal = true;
                    filePathCheckInfo.msg = EMPTY_STR;
                    break;
                }
            }
        }
        return filePathCheckInfo;
    }


    /**
     * Segments are compared in the order tenant, account, date. Checking stops at the first
     * mismatch, so msg names only that one.
     */
    private static FilePathCheckInfo checkStandardRule(String path) {
        boolean isLegal = true;
        String msg = EMPTY_STR;
        if (!StringUtils.isEmpty(path)) {
            // Splitting on "/" gives an empty first element and drops trailing empties, so
            // "/t/a/m" yields four elements and passes, while "/t/a/" yields three and fails.
            String[] strArr = path.split(PATH_PREFIX);
            if (strArr.length < 4) {
                isLegal = false;
                msg =  Resources.getString("path目录层级小于3级！",
                        "FilePathCheckUtil_1", BOS_FILESERVICE_SDK,
                        new Object[0]);
            } else {
                String tenantId = TAUtil.getTenantId();
                String accountId = TAUtil.getAccountId();
                if(StringUtils.isEmpty(tenantId) || StringUtils.isEmpty(accountId)) {
                    isLegal = false;
                    msg = Resources.getString("无法从请求上下文中获取到租户ID和数据中心ID！",
                            "FilePathCheckUtil_2", BOS_FILESERVICE_SDK,
                            new Object[0]);
                }

                // Calendar months are zero-based, hence the +1, and padded to two digits: the
                // third month gives "03", so the segment must begin with the four-digit year then
                // "03".
                Calendar calendar = Calendar.getInstance();
                String year = String.valueOf( calendar.get(Calendar.YEAR));
                int tempMonth = calendar.get(Calendar.MONTH) + 1;
                String month = tempMonth >= 10 ? String.valueOf(tempMonth) : ( "0" + tempMonth);

                // isLegal still true here means both IDs were found, so an unresolved context
                // keeps its own message rather than a mismatch message.
                if (isLegal && !strArr[1].equals(tenantId)) {
                    isLegal = false;
                    msg = Resources.getString("租户ID格式不正确！",
                            "FilePathCheckUtil_3", BOS_FILESERVICE_SDK,
                            new Object[0]);

                } else if (isLegal && !strArr[2].equals(accountId)) {
                    isLegal = false;
                    msg = Resources.getString("数据中心ID格式不正确！",
                            "FilePathCheckUtil_4", BOS_FILESERVICE_SDK,
                            new Object[0]);

                }else if (isLegal && !strArr[3].startsWith(year+month)) {
                    // Only a date mismatch can be excused, and only by exact case-sensitive
                    // equality of the whole segment: "/t/a/printfile/x.pdf" passes,
                    // "/t/a/printfiles/x.pdf" fails.
                    if(!isWhiteModule(strArr[3])) {
                        isLegal = false;
                        msg =  Resources.getString("日期格式不正确！",
                                "FilePathCheckUtil_5", BOS_FILESERVICE_SDK,
                                new Object[0]);
                    }
                }
            }
        } else {
            isLegal = false;
            msg = Resources.getString("path不能为空！",
                    "FilePathCheckUtil_6", BOS_FILESERVICE_SDK,
                    new Object[0]);
        }
        return new FilePathCheckInfo(isLegal, msg);
    }



    // 判断路径中是否包含上级目录
    private static boolean hasParentSegment(String path) {
        // Splits on both forward and back slashes and trims each piece, so "a\..\b" and "a/ .. /b"
        // are caught, while a name like "..x" is not.
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment.trim())) {
                return true;
            }
        }
        return false;
    }

    // 判断模块是否属于固定白名单模块
    private static boolean isWhiteModule(String module) {
        boolean isWhiteModule = false;
        for (String str: DEFAULT_WHITE_MODULES) {
            if(str.equals(module)) {
                isWhiteModule = true;
                break;
            }
        }
        return isWhiteModule;

    }
    // 获取默认及mc配置的路径白名单
    private static List<String> getRuleWhitelist() {
        // Built-in defaults come first, then configured rules, with placeholders replaced by the
        // request's tenant, account, year and two-digit month. Any failure, including a missing
        // tenant or account, is logged and yields an empty list, so check keeps the standard-rule
        // result.
        try {
            String tenantId = TAUtil.getTenantId();
            String accountId = TAUtil.getAccountId();
            if(StringUtils.isEmpty(tenantId) || StringUtils.isEmpty(accountId)) {
                throw new KDException(BosErrorCode.fileserviceException, new Object[] { Resources.getString("无法从请求上下文中获取到租户ID和数据中心ID！",
                        "FilePathCheckUtil_2", BOS_FILESERVICE_SDK, new Object[0]) });

            }

            Calendar calendar = Calendar.getInstance();
            String year = String.valueOf( calendar.get(Calendar.YEAR));
            int tempMonth = calendar.get(Calendar.MONTH) + 1;
            String month = tempMonth >= 10 ? String.valueOf(tempMonth) : ( "0" + tempMonth);

            List<String> whitelistRule = new ArrayList<>(5);
            String[] defaultRules = DEFAULT_RULE_WHITELIST.split(",");
            for(String rule : defaultRules) {
                rule = rule.replaceAll(TENANT_ID, tenantId);
                rule = rule.replaceAll(ACCOUNT_ID, accountId);
                rule = rule.replaceAll(YEAR, year);
                rule = rule.replaceAll(MONTH, month);
                whitelistRule.add(rule);
            }
            try {
                // The configured value is split on commas with no trimming, so a space after a
                // comma becomes part of the next rule.
                String whitelistRuleStr = getProperty(RULE_WHITELIST_KEY);
                if (!StringUtils.isEmpty(whitelistRuleStr)) {
                    String[] rules = whitelistRuleStr.split(",");
                    for(String rule : rules) {
                        rule = rule.replaceAll(TENANT_ID, tenantId);
                        rule = rule.replaceAll(ACCOUNT_ID, accountId);
                        rule = rule.replaceAll(YEAR, year);
                        rule = rule.replaceAll(MONTH, month);
                        whitelistRule.add(rule);
                    }
                }
            } catch (Exception e) {
                // A failure in the configured rules is logged without discarding the defaults
                // already collected.
                logger.error("analyze mc whitelist " + RULE_WHITELIST_KEY + " error!", e);
            }
            return whitelistRule;

        } catch (Exception e) {
            logger.error("analyze " + RULE_WHITELIST_KEY + " error!", e);
            return Collections.emptyList();
        }
    }

    /**
     * The fields stay mutable because check rewrites them after a whitelist match.
     */
    public static class FilePathCheckInfo {
        boolean isLegal;
        String msg;
        public FilePathCheckInfo(final boolean isLegal,final String msg) {
            this.isLegal = isLegal;
            this.msg = msg;
        }
        public boolean isLegal() {
            return isLegal;
        }
        public String getMsg() {
            return msg;
        }
    }


    /**
     * Looks up "<tenantId>_<key>" first, so a tenant can override the global value; it falls back
     * to the plain key when that value is null or empty.
     */
    private static String getProperty(String key) {
        String tenantId = TAUtil.getTenantId();
        String pValue = System.getProperty(tenantId + "_" + key);
        if(StringUtils.isEmpty(pValue)){
            pValue = System.getProperty(key);
        }
        return pValue;
    }


    // 通配符匹配
    private static boolean isMatch(String s, String p) {
        if(StringUtils.isEmpty(s) || StringUtils.isEmpty(p)) {
            return false;
        }
        int sn = s.length(), pn = p.length();
        int i = 0, j = 0;
        int start = -1;
        int match = 0;
        while(i < sn) {
            if(j < pn && (s.charAt(i) == p.charAt(j) || p.charAt(j) == '?')) {
                ++i;
                ++j;
            }
            else if(j < pn && p.charAt(j) == ASTERISK_CHAR) {
                start = j;
                match = i;
                ++j;
            }
            else if(start != -1) {
                j = start + 1;
                ++match;
                i = match;
            }
            else{
                return false;
            }
        }
        // Pattern characters left once the path is consumed must all be '*', each matching
        // nothing.
        for(;j < pn;++j) {
            if(p.charAt(j) != ASTERISK_CHAR) {
                return false;
            }
        }
        return true;

    }

}
