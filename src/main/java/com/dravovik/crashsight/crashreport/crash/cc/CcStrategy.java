/*
 * Holds the crash reporter's remotely controlled settings and applies them when a strategy map
 * arrives. Each setting is a static StrategyItem that pairs a map key with a default value and
 * starts out holding that default. onHandleStrategyReceived parses every declared item from the
 * map, then stores the raw map as JSON on ComInfoManager, then pushes a few values into other
 * components. Because the items are static, every caller reads the same state whether or not it
 * goes through getInstance. Each call resets any item whose key is absent back to its default, so
 * each new map fully replaces the previous settings.
 */
package com.dravovik.crashsight.crashreport.crash.cc;

import com.dravovik.crashsight.crashreport.CrashReport;
import com.dravovik.crashsight.crashreport.CrashSightLog;
import com.dravovik.crashsight.crashreport.common.db.DbManager;
import com.dravovik.crashsight.crashreport.common.info.ComInfoManager;
import com.dravovik.crashsight.crashreport.common.utils.AsyncTaskHandler;
import com.dravovik.crashsight.crashreport.common.utils.ELog;
import com.dravovik.crashsight.crashreport.common.utils.LogUtil;
import com.dravovik.crashsight.crashreport.crash.CrashManager;

import java.util.Map;

import org.json.JSONObject;

public class CcStrategy {

    /**
     * Returns the one shared instance created when the class is initialized; there is no lazy
     * creation or locking.
     */
    public static CcStrategy getInstance() {
        return sInstance;
    }

    /*是否上传mmap信息S29【否:上传信息; 是:不上传mmap信息】*/
    public static final StrategyItem<Boolean> IS_OPEN_UPLOAD_MMAP = new StrategyItem<>("B29", false);

    /*是否关闭unity的上抛java异常S30【false:关闭 true:不关闭】*/
    public static final StrategyItem<Boolean> IS_OPEN_UNITY_UP_CLOSE_JAVA = new StrategyItem<>("B30", true);

    /*是否在unity的关闭上抛java异常功能下仍旧要上抛有filterdump标记的java异常：S31【false:不上传java异常 true:只上传有fliter标签的java异常】*/

    public static final StrategyItem<Boolean> IS_OPEN_UNITY_UP_JAVA_USE_FILTER = new StrategyItem<>("B31", false);
    /*对mono堆栈crash是否采取判断存在canroot通路加符号化workround：S32【false:不采取 true:采取】*/
    public static final StrategyItem<Boolean> IS_OPEN_CATCH_MONO_STACK = new StrategyItem<>("B32", false);

    /*是否禁用CrashSight*/
    public static final StrategyItem<Boolean> IS_CRASHSIGHT_DISABLE = new StrategyItem<>("KEY_CRASHSIGHT_DISABLE", false);

    /*控制 kill  sigkill信号的时候捕捉异常是否允许异步抓栈*/
    public static final StrategyItem<Boolean> IS_OPEN_SIGKILL_MONITORING = new StrategyItem<>("AOS_KEY_SIGKILL_ENABLE", false);

    /*控制 是否开启对于SmallestDump的支持*/
    public static final StrategyItem<Boolean> IS_OPEN_SMALLEST_DUMP = new StrategyItem<>("AOS_KEY_SMALLEST_DUMP_ENABLE", false);

    /*控制 是否开启对于abort message 的支持*/
    public static final StrategyItem<Boolean> IS_OPEN_ABORT_MSG = new StrategyItem<>("AOS_KEY_ABORT_MSG_ENABLE", false);
    /*控制 是否开启对于lr trace 的支持*/
    public static final StrategyItem<Boolean> IS_OPEN_LR_TRACE = new StrategyItem<>("AOS_KEY_LRTRACE_ENABLE", false);
    /*是否省略模块名*/
    public static final StrategyItem<Boolean> IS_OPEN_MODULE_NAME_OMIT = new StrategyItem<>("AOS_KEY_MODULE_NAME_OMIT", false);

    /*配置 ROUTINE函数采集的间隔（单位：秒）*/
    public static final StrategyItem<Integer> ROUTINE_INTERVAL_IN_SEC = new StrategyItem<>("AOS_KEY_ROUTINE_INTERVAL_IN_SEC", 2);
    /*配置 TRIM_MEMORY函数采集的间隔（单位：秒）*/
    public static final StrategyItem<Integer> TRIM_MEMORY_LEVEL_INTERVAL_IN_SEC = new StrategyItem<>("AOS_KEY_TRIM_MEMORY_LEVEL_INTERVAL_IN_SEC", 2);

    /*控制 是否自动处理sigquit信号*/
    public static final StrategyItem<Boolean> IS_OPEN_HANDLE_ANR_SIG_QUIT = new StrategyItem<>("AOS_KEY_HANDLE_ANR_SIG_QUIT_ENABLE", true);
    /*配置DUMP_MEMORY_INFO MaxCount*/
    public static final StrategyItem<Integer> DUMP_MEMORY_INFO_MAX_COUNT = new StrategyItem<>("AOS_KEY_DUMP_MEMORY_INFO_MAX_COUNT", 30);

    /**
     * An integer item, not a boolean despite its name, so parseInt reads it and any decimal value
     * passes through unchanged.
     */
    public static final StrategyItem<Integer> IS_ANR_DUMP_NATIVE_STACK = new StrategyItem<>("AOS_KEY_ANR_DUMP_NATIVE", 0);

    public static final StrategyItem<Boolean> IS_ENABLE_ASYNC_REPORT_EXCEPTION = new StrategyItem<>("AOS_KEY_ENABLE_ASYNC_REPORT_EXCEPTION", true);

    /**
     * The default 0x3f is 63, which has the six lowest bits set; parseInt reads only decimal text,
     * so the map must carry "63" rather than "0x3f" to express the same value.
     */
    public static final StrategyItem<Integer> CALLBACK_TYPE = new StrategyItem<>("AOS_KEY_CALLBACK_TYPE", 0x3f);

    public static final StrategyItem<Boolean> IS_GENERATE_CRASH_MINIDUMP = new StrategyItem<>("AOS_KEY_GENERATE_CRASH_MINIDUMP", false);

    /**
     * The default works out to 3 * 1048576 = 3145728.
     */
    public static final StrategyItem<Integer> MAX_MINIDUMP_FILE_SIZE = new StrategyItem<>("AOS_KEY_MAX_MINIDUMP_FILE_SIZE", 3 << 20);

    /*拆分attachment上报功能*/
    /*控制 是否开启拆分AttachMent日志（默认开启）  注意：!!!!使用服务器下发字符串! 1代表开启AttchMent加速上报   “0”代表不开启AttchMent加速上报*/
    public static final StrategyItem<Boolean> IS_ENABLE_CRASH_UPLOAD_ATTACHMENT = new StrategyItem<>("AOS_KEY_ENABLE_CRASH_UPLOAD_ATTACHMENT", true);


    /*控制 拆分AttachMent日志重试文件数量*/
    public static final StrategyItem<Integer> CRASH_UPLOAD_ATTACHMENT_RETRY_FILE_NUM = new StrategyItem<>("AOS_KEY_CRASH_UPLOAD_ATTACHMENT_RETRY_FILE_NUM", 1);

    /*控制 拆分AttachMent日志超时的时间，以ms为单位，默认为15s*/
    public static final StrategyItem<Integer> CRASH_UPLOAD_ATTACHMENT_TIMEOUT = new StrategyItem<>("AOS_KEY_CRASH_UPLOAD_ATTACHMENT_TIMEOUT", 15000);


    /*控制 拆分AttachMent日志上传时的网络条件，0:无条件上传，1:在WiFi环境上传*/
    public static final StrategyItem<Integer> CRASH_UPLOAD_ATTACHMENT_NETWORK_TYPE = new StrategyItem<>("AOS_KEY_CRASH_UPLOAD_ATTACHMENT_NETWORK_TYPE", 0);
    /*控制 拆分AttachMent日志小于xxk内不进行压缩*/
    public static final StrategyItem<Integer> CRASH_UPLOAD_ATTACHMENT_SIZE = new StrategyItem<>("AOS_KEY_CRASH_UPLOAD_ATTACHMENT_SIZE", 20);

    /*控制 拆分AttachMent日志小于xxk内不进行分块*/
    public static final StrategyItem<Integer> CRASH_UPLOAD_ATTACHMENT_ORIGINE_SIZE = new StrategyItem<>("AOS_KEY_CRASH_UPLOAD_ATTACHMENT_ORIGINE_SIZE", 20);
    /*控制 拆分AttachMent日志分块单位*/
    public static final StrategyItem<Integer> CRASH_UPLOAD_ATTACHMENT_BLOCK_SIZE = new StrategyItem<>("AOS_KEY_CRASH_UPLOAD_ATTACHMENT_BLOCK_SIZE", 1);

    /*控制 是否支持截断拆分AttachMent日志*/
    public static final StrategyItem<Boolean> IS_ENABLE_CRASH_UPLOAD_ATTACHMENT_TRUNCATE = new StrategyItem<>("AOS_KEY_CRASH_UPLOAD_IS_TRUNCATE_ATTACHMENT", false);

    /*支持单独上传的appid*/
    public static final StrategyItem<String> SINGLE_CRASH_UPLOAD_ATTACHMENT_APP_ID = new StrategyItem<>("AOS_KEY_SINGLE_CRASH_UPLOAD_ATTACHMENT_APP_ID", null);
    /*支持单独上传的appVersion*/
    public static final StrategyItem<String> SINGLE_CRASH_UPLOAD_ATTACHMENT_APP_VERSION = new StrategyItem<>("AOS_KEY_SINGLE_CRASH_UPLOAD_ATTACHMENT_APP_VERSION", null);
    /*支持单独上传的uid*/
    public static final StrategyItem<String> SINGLE_CRASH_UPLOAD_ATTACHMENT_EXP_UID = new StrategyItem<>("AOS_KEY_SINGLE_CRASH_UPLOAD_ATTACHMENT_EXP_UID", null);
    /*支持单独上传的文件名*/
    public static final StrategyItem<String> SINGLE_CRASH_UPLOAD_ATTACHMENT_PATH = new StrategyItem<>("AOS_KEY_SINGLE_CRASH_UPLOAD_ATTACHMENT_PATH", null);
    /*支持单独文件控流（force upload）*/
    public static final StrategyItem<Boolean> SINGLE_CRASH_UPLOAD_ATTACHMENT_FORCE = new StrategyItem<>("AOS_KEY_SINGLE_CRASH_UPLOAD_ATTACHMENT_FORCE", false);

    /*开启log统计功能*/
    public static final StrategyItem<Boolean> ENABLE_LOG_STATICS = new StrategyItem<>("AOS_KEY_ENABLE_LOG_STATICS", true);
    /*log统计间隔时间*/
    public static final StrategyItem<Integer> LOG_STATICS_INTERVAL = new StrategyItem<>("AOS_KEY_LOG_STATICS_INTERVAL", 0);

    /**
     * A boolean item like the others, so only the string "1" in the map turns it on.
     */
    public static final StrategyItem<Boolean> USER_ERROR_REPORT_ENABLE = new StrategyItem<>("AOS_KEY_USER_ERROR_REPORT_ENABLE", true);

    //普通异常合并
    public static final StrategyItem<Boolean> IS_MERGE_IMPROVE = new StrategyItem<>("AOS_KEY_MERGE_IMPROVE", true);

    /**
     * This is the only integer item that applyCurrentStrategy forwards on every call, into
     * AsyncTaskHandler's wait-list limit.
     */
    public static final StrategyItem<Integer> UPLOAD_ERROR_MAX_WAIT_NUM = new StrategyItem<>("AOS_KEY_UPLOAD_ERROR_MAX_WAIT_NUM", 1000);

    public static final StrategyItem<Integer> UPLOAD_ERROR_DROP_THRESHOLD = new StrategyItem<>("AOS_KEY_UPLOAD_ERROR_DROP_THRESHOLD", 0);

    public static final StrategyItem<Integer> UPLOAD_ERROR_STACK_HASH_MAP_SIZE = new StrategyItem<>("AOS_KEY_UPLOAD_ERROR_STACK_HASH_MAP_SIZE", 200);

    /**
     * Its default is null, so until a map supplies the key, readers get null rather than an empty
     * array.
     */
    public static final StrategyItem<String[]> UPLOAD_ERROR_DISABLE_TYPE = new StrategyItem<>("AOS_KEY_UPLOAD_ERROR_DISABLE_TYPE", null);


    /**
     * Parsed by parseBoolean, so a missing key resets it to false on every new map.
     */
    public static final StrategyItem<Boolean> UPLOAD_ERROR_KEEP_UPLOADED_MERGE_RECORD = new StrategyItem<>("AOS_KEY_UPLOAD_ERROR_KEEP_UPLOADED_MERGE_RECORD", false);


    public static final StrategyItem<Integer> UPLOAD_ERROR_MAP_FLUSH_INTERVAL = new StrategyItem<>("AOS_KEY_UPLOAD_ERROR_MAP_FLUSH_INTERVAL", 5);


    //当缓存数据达到多少个的时候flush db
    public static final StrategyItem<Integer> UPLOAD_ERROR_HASH_FLUSH_TIMES = new StrategyItem<>("AOS_KEY_UPLOAD_ERROR_HASH_FLUSH_TIMES", 20);


    public static final StrategyItem<Integer> UPLOAD_ERROR_HASH_FLUSH_INTERVAL = new StrategyItem<>("AOS_KEY_UPLOAD_ERROR_HASH_FLUSH_INTERVAL", 2);


    /*exp过滤条件*/
    public static final StrategyItem<String> CRASH_FILTER = new StrategyItem<>("AOS_KEY_CRASH_FILTER", null);
    /*exp正则过滤条件*/
    public static final StrategyItem<String> CRASH_REGULAR_FILTER = new StrategyItem<>("AOS_KEY_CRASH_REGULAR_FILTER", null);

    /*控制 call back最长多长时间*/
    public static final StrategyItem<Integer> CALL_BACK_MAX_TIME = new StrategyItem<>("AOS_KEY_CALLBACK_MAX_TIME", -1);

    public static final StrategyItem<Boolean> DISABLE_LOGCAT = new StrategyItem<>("AOS_KEY_DISABLE_LOGCAT", false);

    /**
     * When true, applyCurrentStrategy switches debug mode on; when false, nothing switches it back
     * off.
     */
    public static final StrategyItem<Boolean> FORCE_DEBUG = new StrategyItem<>("AOS_KEY_FORCE_DEBUG", false);

    public static final StrategyItem<Boolean> ENABLE_ERROR_UPLOAD_FREQUENCY_CONTROL = new StrategyItem<>("AOS_KEY_ENABLE_ERROR_UPLOAD_FREQUENCY_CONTROL", false);

    /**
     * The default 10 stays in force whenever the key is missing from a non-empty map.
     */
    public static final StrategyItem<Integer> ERROR_UPLOAD_FREQUENCY = new StrategyItem<>("AOS_KEY_ERROR_UPLOAD_FREQUENCY", 10);
    /**
     * 上传文件描述符
     */
    public static final StrategyItem<Boolean> UPLOAD_FD = new StrategyItem<>("AOS_KEY_UPLOAD_FD", false);

    /**
     * 上传native-stack size
     */
    public static final StrategyItem<Boolean> UPLOAD_STACK_SIZE = new StrategyItem<>("AOS_KEY_UPLOAD_STACK_SIZE", false);

    /**
     * 上传的logcat长度
     */
    public static final StrategyItem<Integer> LOGCAT_BUFFER_SIZE = new StrategyItem<>("AOS_KEY_LOGCAT_BUFFER_SIZE", 0);

    public static final StrategyItem<Boolean> IS_ENABLE_ERROR_UPLOAD_ATTACHMENT = new StrategyItem<>("AOS_KEY_IS_ENABLE_ERROR_UPLOAD_ATTACHMENT", false);

    public static final StrategyItem<Integer> ERROR_UPLOAD_ATTACHMENT_INTERVAL = new StrategyItem<>("AOS_KEY_ERROR_UPLOAD_ATTACHMENT_INTERVAL", 60);
    //自定义异常类型数量
    public static final StrategyItem<Integer> MAX_CUSTOM_ERROR_TYPES = new StrategyItem<>("AOS_KEY_MAX_CUSTOM_ERROR_TYPES", 10);

    /**
     * A default of -1 is kept as is; nothing in this class treats negative values specially.
     */
    public static final StrategyItem<Integer> BACKGROUND_ANR_DUMP_TYPE = new StrategyItem<>("AOS_KEY_BACKGROUND_ANR_DUMP_TYPE", -1);

    /*GWP-ASan 开关，默认关闭*/
    public static final StrategyItem<Boolean> ENABLE_GWP_ASAN = new StrategyItem<>("AOS_KEY_ENABLE_GWP_ASAN", false);
    public static final StrategyItem<Boolean> ENABLE_MTE = new StrategyItem<>("AOS_KEY_ENABLE_MTE", false);
    //SDK添加java堆栈上报的判断开关
    public static final StrategyItem<Boolean> ENABLE_JAVA_STACK = new StrategyItem<>("AOS_KEY_ENABLE_JAVA_STACK", true);

    /*是否上报寄存器附近的内存*/
    public static final StrategyItem<Boolean> ENABLE_UPLOAD_MEMORY_NEAR_REGISTER = new StrategyItem<>("AOS_KEY_ENABLE_UPLOAD_MEMORY_NEAR_REGISTER", false);
    /*TCP上报控制：1 使用TCP，2 不使用TCP，其余值不改动*/
    public static final StrategyItem<Integer> USE_TCP = new StrategyItem<>("AOS_KEY_USE_TCP", 0);

    public static final StrategyItem<Boolean> ANR_TRACE_GET_UUID = new StrategyItem<>("AOS_KEY_ANR_TRACE_GET_UUID", true);
    /*fd监控间隔*/
    public static final StrategyItem<Integer> FD_MONITOR_INTERVAL = new StrategyItem<>("AOS_KEY_FD_MONITOR_INTERVAL", 0);
    /*fd数量上报阈值*/
    public static final StrategyItem<Integer> FD_MONITOR_LIMIT = new StrategyItem<>("AOS_KEY_FD_MONITOR_LIMIT", 0);
    /*fd dump类型*/
    public static final StrategyItem<Integer> FD_MONITOR_DUMP_TYPE = new StrategyItem<>("AOS_KEY_FD_MONITOR_DUMP_TYPE", -1);
    /*控制想要记录maps的so */
    public static final StrategyItem<String[]> BUFFER_MAPS_SO_NAMES = new StrategyItem<>("AOS_KEY_BUFFER_MAPS_SO_NAMES",
            new String[]{"libUE4.so", "libUnreal.so", "libil2cpp.so", "libunity.so"});

    /*错误堆栈是否附加uuid：1 开启，2 关闭，其余值不改动*/
    public static final StrategyItem<Integer> ENABLE_ERROR_UPLOAD_UUID = new StrategyItem<>("AOS_KEY_ENABLE_ERROR_UPLOAD_UUID", 0);
    /*ANR/FakeANR 上传的UserInfo是否为一个子集
     * true 则是UserInfo_Lite(仅记录需要简短的Field) */
    public static final StrategyItem<Boolean> ENABLE_USERINFO_LITE = new StrategyItem<>("AOS_KEY_ENABLE_USERINFO_LITE", true);

    /*OOM是否提供拆分上报*/
    public static final StrategyItem<Boolean> IS_ENABLE_OOM_UPLOAD_ATTACHMENT = new StrategyItem<>("AOS_KEY_IS_ENABLE_OOM_UPLOAD_ATTACHMENT", false);

    /*是否开启OOM处理 true 则开 false 则关*/
    public static final StrategyItem<Boolean> ENABLE_OOM_LOGGER = new StrategyItem<>("AOS_KEY_OOM_LOGGER_ENABLE", false);

    /*自定义上抛系统属性字段*/
    public static final StrategyItem<String[]> CUSTOM_UPLOAD_SYSTEM_PROPERTIES = new StrategyItem<>("AOS_KEY_CUSTOM_UPLOAD_SYSTEM_PROPERTIES", null);

    //IL2CPP uuid上传控制开关 默认为false
    public static final StrategyItem<Boolean> UPLOAD_IL2CPP_UUID = new StrategyItem<>("AOS_KEY_UPLOAD_IL2CPP_UUID", false);

    //全量堆栈展开开关 默认为开启
    public static final StrategyItem<Boolean> ENABLE_UNWIND_FULL_STACKTRACE = new StrategyItem<>("AOS_KEY_ENABLE_UNWIND_FULL_STACKTRACE", true);

    //游戏上传截图
    public static final StrategyItem<Boolean> SCREENSHOT_ENABLE = new StrategyItem<>("AOS_KEY_SCREENSHOT_ENABLE", false);


    /**
     * Defaults to off and is turned on only by the value "1".
     */
    public static final StrategyItem<Boolean> ENABLE_GET_PTHREAD_KEY_COUNT = new StrategyItem<>("AOS_KEY_ENABLE_GET_PTHREAD_KEY_COUNT", false);


    /*是否开启引擎anr监控,true则开启，false则关闭*/
    public static final StrategyItem<Boolean> ENABLE_ENGINE_ANR = new StrategyItem<>("AOS_KEY_ENABLE_ENGINE_ANR", true);

    /*anr时进程处于前台的最大等待时间，单位s*/
    public static final StrategyItem<Integer> ANR_PROCESS_STATE_WAIT_TIME = new StrategyItem<>("AOS_KEY_ANR_PROCESS_STATE_WAIT_TIME", 20);

    /*anr时进程处于后台的最大等待时间，单位s*/
    public static final StrategyItem<Integer> ANR_PROCESS_STATE_BACKGROUND_WAIT_TIME = new StrategyItem<>("AOS_KEY_ANR_PROCESS_STATE_BACKGROUND_WAIT_TIME", 5);

    /*引擎anr是否开启根据ui线程名称进行判定的开关*/
    public static final StrategyItem<Boolean> ENABLE_UNITY_ANR_REASON_CHECK = new StrategyItem<>("AOS_KEY_ENABLE_UNITY_ANR_REASON_CHECK", false);

    /**
     * Defaults to on, so a map that omits this key keeps it on, while any value other than "1"
     * turns it off.
     */
    public static final StrategyItem<Boolean> ENABLE_ANR_MAIN_THREAD_IMPROVE = new StrategyItem<>("AOS_KEY_ENABLE_ANR_MAIN_THREAD_IMPROVE", true);
    /*ANR退出到当前时间的时间差（秒），默认60s*/
    public static final StrategyItem<Integer> ANR_EXIT_INFO_TIME_DELTA = new StrategyItem<>("AOS_KEY_ANR_EXIT_INFO_TIME_DELTA", 60);

    /*自定义缓存大小*/
    public static final StrategyItem<Integer> CUSTOM_LOG_BUFFER_SIZE = new StrategyItem<>("AOS_KEY_CUSTOM_LOG_BUFFER_SIZE", -1);
    /*是否开启LogBuffer打印在Native堆栈中，默认开启*/
    public static final StrategyItem<Boolean> ENABLE_LOG_IN_NATIVE = new StrategyItem<>("AOS_KEY_ENABLE_LOG_IN_NATIVE", true);


    /**
     * Separate from ENABLE_UNWIND_FULL_STACKTRACE and has the opposite default.
     */
    public static final StrategyItem<Boolean> ENABLE_CRASH_UNWIND_FULL_STACKTRACE = new StrategyItem<>("AOS_KEY_ENABLE_CRASH_UNWIND_FULL_STACKTRACE", false);


    /**
     * An integer item, read as a whole decimal number; this class applies no bit meaning to it.
     */
    public static final StrategyItem<Integer> ERROR_UPLOAD_SWITCHES = new StrategyItem<>("AOS_KEY_ERROR_UPLOAD_SWITCHES", 0);

    /**
     * Parsed by splitting on semicolons, as with the other String[] items.
     */
    public static final StrategyItem<String[]> SCREENSHOT_ERROR_NAMES = new StrategyItem<>("AOS_KEY_SCREENSHOT_ERROR_NAMES", null);

    public static final StrategyItem<Boolean> ENABLE_UNWIND_FULL_STACKTRACE_IMPROVEMENTS = new StrategyItem<>("AOS_KEY_ENABLE_UNWIND_FULL_STACKTRACE_IMPROVEMENTS", false);

    public static final StrategyItem<Boolean> ENABLE_UNWIND_READABLE_CHECK = new StrategyItem<>("AOS_KEY_ENABLE_UNWIND_READABLE_CHECK", false);

    //apk解析的开关
    public static final StrategyItem<Boolean> ENABLE_APK_ANALYZE = new StrategyItem<>("AOS_KEY_ENABLE_APK_ANALYZE", true);

    //非可执行地址记录开关
    public static final StrategyItem<Boolean> ENABLE_NONEXECUTABLE_MAPS_RECORD = new StrategyItem<>("AOS_KEY_ENABLE_NONEXECUTABLE_MAPS_RECORD", true);


    /*是否在本地解析堆栈*/

    public static final StrategyItem<Boolean> ENABLE_STACKTRACE_LOCAL_PARSE = new StrategyItem<>("AOS_KEY_ENABLE_STACKTRACE_LOCAL_PARSE", false);


    /**
     * 后台是否能触发ANR/FakeANR/NativeOOM等异构异常回调
     */
    public static final StrategyItem<Boolean> ENABLE_BACKGROUND_ERROR_CALLBACK = new StrategyItem<>("AOS_KEY_ENABLE_BACKGROUND_ERROR_CALLBACK", true);

    /**
     * Declared after all the StrategyItem fields, so static initialization has already built every
     * item when this instance is created.
     */
    private static CcStrategy sInstance = new CcStrategy();

    /**
     * Runs the whole cycle: parse each item, save the raw map, then apply side effects. Save and
     * apply come last, so they only happen if every parse succeeded. A non-decimal value for an
     * integer key makes Integer.parseInt throw, which leaves the earlier items updated, the later
     * ones untouched and nothing saved or applied. A null or empty map resets every item to its
     * default and still runs apply.
     */
    public void onHandleStrategyReceived(Map<String, String> map) {
        // Each item is parsed on its own. Apart from the exception case in parseInt, the order of
        // these calls only decides which items are already updated if parsing stops partway.
        parseBoolean(map, IS_CRASHSIGHT_DISABLE);
        parseBoolean(map, IS_OPEN_UPLOAD_MMAP);
        parseBoolean(map, IS_OPEN_SIGKILL_MONITORING);
        parseBoolean(map, IS_OPEN_UNITY_UP_CLOSE_JAVA);
        parseBoolean(map, IS_OPEN_UNITY_UP_JAVA_USE_FILTER);
        parseBoolean(map, IS_OPEN_CATCH_MONO_STACK);
        parseBoolean(map, IS_OPEN_SMALLEST_DUMP);
        parseBoolean(map, IS_OPEN_ABORT_MSG);
        parseBoolean(map, IS_OPEN_LR_TRACE);
        // Interval items go through parseInt, so a value such as "2.5" or " 2" throws instead of
        // being rounded or trimmed.
        parseInt(map, ROUTINE_INTERVAL_IN_SEC);
        parseInt(map, TRIM_MEMORY_LEVEL_INTERVAL_IN_SEC);
        parseInt(map, DUMP_MEMORY_INFO_MAX_COUNT);
        parseBoolean(map, IS_OPEN_MODULE_NAME_OMIT);
        parseBoolean(map, IS_OPEN_HANDLE_ANR_SIG_QUIT);
        // Despite the IS_ prefix this item is an Integer, so it must go through parseInt; passing
        // it to parseBoolean would not compile.
        parseInt(map, IS_ANR_DUMP_NATIVE_STACK);
        parseBoolean(map, IS_ENABLE_ASYNC_REPORT_EXCEPTION);
        parseInt(map, CALLBACK_TYPE);

        /*拆分attachment数据上报*/
        parseBoolean(map, IS_ENABLE_CRASH_UPLOAD_ATTACHMENT);

        /*拆分attachment数据上报 上传范围*/
        parseInt(map, CRASH_UPLOAD_ATTACHMENT_RETRY_FILE_NUM);
        parseInt(map, CRASH_UPLOAD_ATTACHMENT_TIMEOUT);
        parseInt(map, CRASH_UPLOAD_ATTACHMENT_NETWORK_TYPE);
        parseInt(map, CRASH_UPLOAD_ATTACHMENT_SIZE);
        parseInt(map, CRASH_UPLOAD_ATTACHMENT_ORIGINE_SIZE);
        parseInt(map, CRASH_UPLOAD_ATTACHMENT_BLOCK_SIZE);

        /*分割单文件上传相关字段*/
        parseBoolean(map, IS_ENABLE_CRASH_UPLOAD_ATTACHMENT_TRUNCATE);
        // String items keep the map text exactly; a missing key sets them back to their null
        // default.
        parseString(map, SINGLE_CRASH_UPLOAD_ATTACHMENT_APP_ID);
        parseString(map, SINGLE_CRASH_UPLOAD_ATTACHMENT_APP_VERSION);
        parseString(map, SINGLE_CRASH_UPLOAD_ATTACHMENT_EXP_UID);
        parseString(map, SINGLE_CRASH_UPLOAD_ATTACHMENT_PATH);
        parseBoolean(map, SINGLE_CRASH_UPLOAD_ATTACHMENT_FORCE);

        /*log统计拆分*/
        parseBoolean(map, ENABLE_LOG_STATICS);
        // The default interval is 0, and that is what the item holds when the key is missing.
        parseInt(map, LOG_STATICS_INTERVAL);


        parseBoolean(map, USER_ERROR_REPORT_ENABLE);

        //普通异常合并
        parseBoolean(map, IS_MERGE_IMPROVE);

        // Parsed here, before applyCurrentStrategy reads it, so the wait-list limit always
        // reflects the current map or the default 1000.
        parseInt(map, UPLOAD_ERROR_MAX_WAIT_NUM);

        parseInt(map, UPLOAD_ERROR_DROP_THRESHOLD);

        parseInt(map, UPLOAD_ERROR_STACK_HASH_MAP_SIZE);

        // The first of the semicolon-separated list items; see parseStrArray for how the text is
        // split.
        parseStrArray(map, UPLOAD_ERROR_DISABLE_TYPE);

        parseBoolean(map, UPLOAD_ERROR_KEEP_UPLOADED_MERGE_RECORD);

        parseInt(map, UPLOAD_ERROR_MAP_FLUSH_INTERVAL);

        parseInt(map, UPLOAD_ERROR_HASH_FLUSH_TIMES);

        parseInt(map, UPLOAD_ERROR_HASH_FLUSH_INTERVAL);

        /*exp过滤条件*/
        parseString(map, CRASH_FILTER);
        parseString(map, CRASH_REGULAR_FILTER);
        // The default -1 is stored like any other number; parseInt does no range check.
        parseInt(map, CALL_BACK_MAX_TIME);
        parseBoolean(map, DISABLE_LOGCAT);
        // Only the parsed value is recorded here; applyCurrentStrategy decides what it changes.
        parseBoolean(map, FORCE_DEBUG);

        parseBoolean(map, ENABLE_ERROR_UPLOAD_FREQUENCY_CONTROL);
        parseInt(map, ERROR_UPLOAD_FREQUENCY);

        parseInt(map, MAX_CUSTOM_ERROR_TYPES);

        parseBoolean(map, UPLOAD_FD);
        parseBoolean(map, UPLOAD_STACK_SIZE);
        // Parsed here and later turned into a length by applyCurrentStrategy, which ignores zero
        // and negative values.
        parseInt(map, LOGCAT_BUFFER_SIZE);

        parseBoolean(map, IS_ENABLE_ERROR_UPLOAD_ATTACHMENT);
        parseInt(map, ERROR_UPLOAD_ATTACHMENT_INTERVAL);

        parseInt(map, BACKGROUND_ANR_DUMP_TYPE);

        parseBoolean(map, ENABLE_GWP_ASAN);
        parseBoolean(map, ENABLE_MTE);
        parseBoolean(map, ENABLE_JAVA_STACK);
        parseBoolean(map, IS_GENERATE_CRASH_MINIDUMP);
        parseInt(map, MAX_MINIDUMP_FILE_SIZE);
        parseBoolean(map, ENABLE_UPLOAD_MEMORY_NEAR_REGISTER);

        // The values 1 and 2 have effects in applyCurrentStrategy; any other number, including the
        // default 0, is stored but writes nothing.
        parseInt(map, USE_TCP);
        parseBoolean(map, ANR_TRACE_GET_UUID);

        parseInt(map, FD_MONITOR_INTERVAL);
        parseInt(map, FD_MONITOR_LIMIT);
        parseInt(map, FD_MONITOR_DUMP_TYPE);
        // A value in the map replaces the whole default list of four library names; it is not
        // merged with it, so "libunity.so" alone leaves one entry.
        parseStrArray(map, BUFFER_MAPS_SO_NAMES);
        // Same 1/2/other scheme as USE_TCP, applied in applyCurrentStrategy.
        parseInt(map, ENABLE_ERROR_UPLOAD_UUID);
        parseBoolean(map, ENABLE_USERINFO_LITE);
        parseBoolean(map, IS_ENABLE_OOM_UPLOAD_ATTACHMENT);
        parseBoolean(map, ENABLE_OOM_LOGGER);
        parseStrArray(map, CUSTOM_UPLOAD_SYSTEM_PROPERTIES);
        parseBoolean(map, UPLOAD_IL2CPP_UUID);
        parseBoolean(map, ENABLE_UNWIND_FULL_STACKTRACE);
        parseBoolean(map, SCREENSHOT_ENABLE);

        parseBoolean(map, ENABLE_GET_PTHREAD_KEY_COUNT);
        parseBoolean(map, ENABLE_ENGINE_ANR);
        parseInt(map, ANR_PROCESS_STATE_WAIT_TIME);
        parseInt(map, ANR_PROCESS_STATE_BACKGROUND_WAIT_TIME);
        parseBoolean(map, ENABLE_UNITY_ANR_REASON_CHECK);
        parseBoolean(map, ENABLE_ANR_MAIN_THREAD_IMPROVE);
        parseInt(map, ANR_EXIT_INFO_TIME_DELTA);
        // The default -1 makes applyCurrentStrategy skip the cache call; 0 is passed through.
        parseInt(map, CUSTOM_LOG_BUFFER_SIZE);
        parseBoolean(map, ENABLE_LOG_IN_NATIVE);

        parseBoolean(map, ENABLE_CRASH_UNWIND_FULL_STACKTRACE);
        parseInt(map, ERROR_UPLOAD_SWITCHES);

        parseStrArray(map, SCREENSHOT_ERROR_NAMES);

        parseBoolean(map, ENABLE_UNWIND_FULL_STACKTRACE_IMPROVEMENTS);
        parseBoolean(map, ENABLE_UNWIND_READABLE_CHECK);
        parseBoolean(map, ENABLE_APK_ANALYZE);

        parseBoolean(map, ENABLE_NONEXECUTABLE_MAPS_RECORD);

        parseBoolean(map, ENABLE_STACKTRACE_LOCAL_PARSE);

        parseBoolean(map, ENABLE_BACKGROUND_ERROR_CALLBACK);

        // Saves the raw map before applying, so ComInfoManager.strategyStr holds what the server
        // sent even though some values were not recognized as numbers or flags.
        saveCurrentStrategy(map);
        applyCurrentStrategy();
    }


    /**
     * Only the exact string "1" means true. "true", "yes" or "0" all give false, and a missing key
     * gives the default. For example, with the map {"AOS_KEY_FORCE_DEBUG":"true"}, FORCE_DEBUG
     * becomes false.
     */
    private void parseBoolean(Map<String, String> map, StrategyItem<Boolean> item) {

        // An empty map counts the same as a null one: every item goes back to its default. None of
        // the items declared here has a null key.
        if (map == null || map.size() == 0 || item.getKey() == null) {
            item.setValue(item.getDefaultValue());
        } else {
            String value = map.get(item.getKey());

            boolean booleanVal = value != null ? value.equals("1") : item.getDefaultValue();
            item.setValue(booleanVal);
        }
    }

    /**
     * Reads the value as a signed decimal int. For example, "15000" gives 15000, while "15s" or an
     * out-of-range number throws NumberFormatException, which is not caught here.
     */
    private void parseInt(Map<String, String> map, StrategyItem<Integer> item) {

        if (map == null || map.size() == 0 || item.getKey() == null) {
            item.setValue(item.getDefaultValue());
        } else {
            String value = map.get(item.getKey());

            // The default is auto-unboxed, which is safe because every Integer item declared here
            // has a non-null default.
            int intVal = value != null ? Integer.parseInt(value) : item.getDefaultValue();
            item.setValue(intVal);
        }
    }

    /**
     * Passes the map text through unchanged, so an empty string from the map is stored as is and
     * not replaced by the default.
     */
    private void parseString(Map<String, String> map, StrategyItem<String> item) {

        if (map == null || map.size() == 0 || item.getKey() == null) {
            item.setValue(item.getDefaultValue());
        } else {
            String value = map.get(item.getKey());

            value = value != null ? value : item.getDefaultValue();
            item.setValue(value);
        }
    }

    /**
     * Splits the value on semicolons. For example, "libUE4.so;libunity.so" gives a two-element
     * array. String.split drops trailing empty pieces, so "a;b;" also gives two elements.
     */
    private void parseStrArray(Map<String, String> map, StrategyItem<String[]> item) {

        if (map == null || map.size() == 0 || item.getKey() == null) {
            item.setValue(item.getDefaultValue());
        } else {
            String value = map.get(item.getKey());

            // The split pattern is a regex, but ";" has no special meaning in regex, so it splits
            // on literal semicolons.
            String[] values = value != null ? value.split(";") : item.getDefaultValue();
            item.setValue(values);
        }
    }

    /**
     * Pushes parsed values into other components. Some branches act only for certain values, so
     * turning a setting back to its default does not undo an earlier effect.
     */
    private void applyCurrentStrategy() {
        // Runs on every call, so the AsyncTaskHandler limit always follows the item, which falls
        // back to 1000 when the key is absent.
        AsyncTaskHandler.getInstance().setMaxNumInWaitList(UPLOAD_ERROR_MAX_WAIT_NUM.getValue());
        // Only enables debug mode; a later map with this flag off leaves debug mode as it was.
        if (FORCE_DEBUG.getValue()) {
            CrashReport.setDebug(true);
            ELog.error("Cloud control opens debug mode!");
        }
        // The stored key names the negative case, NOT_USE_TCP_ plus the app id. So 2 writes
        // "enable" under it and 1 writes "disable". Any other value leaves the persisted
        // preference as it was. If DbManager has no instance yet, nothing is persisted.
        if (USE_TCP.getValue() == 2) {
            DbManager dbManager = DbManager.getInstance();
            if (dbManager != null) {
                dbManager.savePref(1004,
                        "NOT_USE_TCP_" + ComInfoManager.getInstance().getAppId(), "enable".getBytes(), null, true);
            }
        } else if (USE_TCP.getValue() == 1) {
            DbManager dbManager = DbManager.getInstance();
            if (dbManager != null) {
                dbManager.savePref(1004,
                        "NOT_USE_TCP_" + ComInfoManager.getInstance().getAppId(), "disable".getBytes(), null, true);
            }
        }

        // Unlike the TCP key, this one names the positive case, so 1 writes "enable" and 2 writes
        // "disable". Other values, including the default 0, leave the stored preference untouched.
        if (ENABLE_ERROR_UPLOAD_UUID.getValue() == 1) {
            DbManager dbManager = DbManager.getInstance();
            if (dbManager != null) {
                dbManager.savePref(1004,
                        "ERROR_STACK_ADD_UUID_" + ComInfoManager.getInstance().getAppId(), "enable".getBytes(), null, true);
            }
        } else if (ENABLE_ERROR_UPLOAD_UUID.getValue() == 2) {
            DbManager dbManager = DbManager.getInstance();
            if (dbManager != null) {
                dbManager.savePref(1004,
                        "ERROR_STACK_ADD_UUID_" + ComInfoManager.getInstance().getAppId(), "disable".getBytes(), null, true);
            }
        }
        // Shifting left by 10 multiplies by 1024. For example, 64 gives 65536. Zero or negative
        // values leave the previous length in place, so returning to the default 0 does not
        // restore an earlier length.
        if (LOGCAT_BUFFER_SIZE.getValue() > 0) {
            CrashManager.MAX_CRASH_LOG_LENGTH = LOGCAT_BUFFER_SIZE.getValue() << 10;
        }
        // The default -1 skips the call, leaving the cache as configured elsewhere; 0 and positive
        // values are passed on.
        if (CUSTOM_LOG_BUFFER_SIZE.getValue() >= 0) {
            CrashSightLog.setCache(CUSTOM_LOG_BUFFER_SIZE.getValue());
        }
        // Applied on every call, so a map without this key sets it back to the default true.
        LogUtil.setRecordNative(ENABLE_LOG_IN_NATIVE.getValue());
    }

    /**
     * Stores the map entries as JSON text, including keys this class does not declare, and
     * replaces any earlier string. A null map returns early, leaving the previous string in place.
     * An empty map produces "{}".
     */
    private void saveCurrentStrategy(Map<String, String> map) {
        if (map == null) {
            return;
        }
        ComInfoManager comInfoManager = ComInfoManager.getInstance();
        // When ComInfoManager has no instance, the snapshot is dropped silently; the parsed items
        // are still applied afterwards.
        if (comInfoManager != null) {
            JSONObject strategyJson = new JSONObject();
            for (String key : map.keySet()) {
                // A failure on one key is logged, and the loop goes on with the remaining keys, so
                // one bad entry does not lose the rest of the snapshot.
                try {
                    strategyJson.put(key, map.get(key));
                } catch (Throwable t) {
                    ELog.error("strategy json add failed:" + key);
                }
            }
            comInfoManager.strategyStr = strategyJson.toString();
            ELog.debug("strategyStr = " + comInfoManager.strategyStr);
        }
    }

    /**
     * Holds one setting as a fixed key and default plus a mutable current value. The value starts
     * equal to the default, so reads made before any strategy arrives return defaults. Nothing
     * here synchronizes access, and setValue accepts null, which the String and String[] items
     * rely on.
     */
    public static class StrategyItem<T> {
        private final String key;
        private final T defaultValue;
        private T value;

        public StrategyItem(String key, T defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;

            this.value = defaultValue;
        }

        public String getKey() {
            return key;
        }

        public T getDefaultValue() {
            return defaultValue;
        }

        public T getValue() {
            return value;
        }

        public void setValue(T value) {
            this.value = value;
        }

    }
}
