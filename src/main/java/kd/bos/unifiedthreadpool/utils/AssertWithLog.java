/*
 * Parameter checks that log an error prefixed with the module name and then either return a
 * boolean or throw UnifiedThreadPoolException with ILLEGAL_PARAMETER. Boolean results have mixed
 * meaning: isNotNull and both isNotEmpty forms return true when the check fails, while lte, gte
 * and their float forms return true when it passes. The numeric checks parse each argument's
 * toString, so Integer, Long and numeric String values all work, and a non-numeric value throws
 * NumberFormatException.
 */
package kd.bos.unifiedthreadpool.utils;

import java.util.Collection;

import kd.bos.unifiedthreadpool.exception.PoolErrorCode;
import kd.bos.unifiedthreadpool.exception.UnifiedThreadPoolException;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 断言和日志（异常）
 **/
public class AssertWithLog
{
    private static Logger logger = LoggerFactory.getLogger(AssertWithLog.class);

    /**
     * 打印错误日志并返回格式化后的信息
     */
    private static String logStartModuleName(String errorFormat, Object... errorParameters)
    {
        // With errorFormat "size %s" and argument 5, the text logged and returned is
        // "pthreadpools,size 5". Too few arguments for the placeholders make String.format throw.
        StringBuilder sb = new StringBuilder(Constants.MODULE_NAME + ",");
        sb.append(errorFormat);
        String msg = String.format(sb.toString(), errorParameters);
        logger.error(msg);
        return msg;
    }

    /**
     * 不为空判断,等于空返回true
     */
    public static boolean isNotNull(Object object, String errorFormat, Object... errorParameters)
    {
        // Callers must read true as failure; a null object has already been logged by the time it
        // returns.
        if (object == null)
        {
            logStartModuleName(errorFormat, errorParameters);
            return true;
        }
        return false;
    }

    /**
     * fromObject数字小于等于toObject，大于则返回false
     */
    public static boolean lte(Object fromObject, Object toObject, String errorFormat, Object... errorParameters)
    {
        // Long.parseLong rejects decimals, so "1.5" throws NumberFormatException; rate values need
        // lteForFloat.
        if (Long.parseLong(fromObject.toString()) > Long.parseLong(toObject.toString()))
        {
            logStartModuleName(errorFormat, errorParameters);
            return false;
        }
        return true;
    }

    /**
     * fromObject数字小于等于toObject，大于则返回false
     */
    public static boolean lteForFloat(Object fromObject, Object toObject, String errorFormat, Object... errorParameters)
    {
        // Compares as floats: 0.8 against 1 passes, while 1.2 against 1 logs and returns false.
        if (Float.parseFloat(fromObject.toString()) > Float.parseFloat(toObject.toString()))
        {
            logStartModuleName(errorFormat, errorParameters);
            return false;
        }
        return true;
    }

    /**
     * fromObject数字大于等于toObject
     */
    public static boolean gte(Object fromObject, Object toObject, String errorFormat, Object... errorParameters)
    {
        if (Long.parseLong(fromObject.toString()) < Long.parseLong(toObject.toString()))
        {
            logStartModuleName(errorFormat, errorParameters);
            return false;
        }
        return true;
    }

    /**
     * fromObject数字大于等于toObject 阻塞抛非法参数异常
     */
    public static void gteWithException(Object fromObject, Object toObject, String errorFormat, Object... errorParameters)
    {
        // The same comparison as gte, but a failure throws after logging instead of returning
        // false.
        if (Long.parseLong(fromObject.toString()) < Long.parseLong(toObject.toString()))
        {
            String error = logStartModuleName(errorFormat, errorParameters);
            throw new UnifiedThreadPoolException(PoolErrorCode.ILLEGAL_PARAMETER, error);
        }
    }

    /**
     * fromObject数字小于等于toObject 阻塞抛非法参数异常
     */
    public static void lteWithException(Object fromObject, Object toObject, String errorFormat, Object... errorParameters)
    {
        if (Long.parseLong(fromObject.toString()) > Long.parseLong(toObject.toString()))
        {
            String error = logStartModuleName(errorFormat, errorParameters);
            throw new UnifiedThreadPoolException(PoolErrorCode.ILLEGAL_PARAMETER, error);
        }
    }

    /**
     * fromObject数字大于等于toObject
     */
    public static boolean gteForFloat(Object fromObject, Object toObject, String errorFormat, Object... errorParameters)
    {
        if (Float.parseFloat(fromObject.toString()) < Float.parseFloat(toObject.toString()))
        {
            logStartModuleName(errorFormat, errorParameters);
            return false;
        }
        return true;
    }

    /**
     * 不为空判断,等于空返回阻塞
     */
    public static void isNullWithException(Object object, String errorFormat, Object... errorParameters)
    {
        if (object == null)
        {
            String error = logStartModuleName(errorFormat, errorParameters);
            throw new UnifiedThreadPoolException(PoolErrorCode.ILLEGAL_PARAMETER, error);
        }
    }

    /**
     * 不为空判断,等于空或字符为空返回true
     */
    public static boolean isNotEmpty(Object object, String errorFormat, Object... errorParameters)
    {
        // A null object is logged once inside isNotNull and returns here. Only a non-null value
        // reaches the empty-string test, which logs on its own.
        if (isNotNull(object, errorFormat, errorParameters))
        {
            return true;
        }
        if (StringUtils.isEmpty(object.toString()))
        {
            logStartModuleName(errorFormat, errorParameters);
            return true;
        }
        return false;
    }

    /**
     * 集合不为空
     */
    public static boolean isNotEmpty(Collection object, String errorFormat, Object... msgParameter)
    {
        // Overload resolution picks this form when the argument's static type is Collection; null
        // and size 0 both count as empty and return true.
        if (object == null || object.size() == 0)
        {
            logStartModuleName(errorFormat, msgParameter);
            return true;
        }
        return false;
    }

    /**
     * 集合不为空 阻塞异常
     */
    public static void isNotEmptyCollWithException(Collection object, String errorFormat, Object... msgParameter)
    {
        if (object == null || object.size() == 0)
        {
            String msg = logStartModuleName(errorFormat, msgParameter);
            throw new UnifiedThreadPoolException(PoolErrorCode.ILLEGAL_PARAMETER, msg);
        }
    }

    /**
     * 不为空判断,等于空或字符为空返回阻塞
     */
    public static void isNotEmptyWithException(Object object, String errorFormat, Object... msgParameter)
    {
        // The null check throws first, so toString is never called on null.
        isNullWithException(object, errorFormat, msgParameter);
        if (StringUtils.isEmpty(object.toString()))
        {
            String msg = logStartModuleName(errorFormat, msgParameter);
            throw new UnifiedThreadPoolException(PoolErrorCode.ILLEGAL_PARAMETER, msg);
        }
    }

    /**
     * 直接抛出非法参数异常
     */
    public static void isIllegalParameterWithException(Object object, String errorFormat, Object... msgParameter)
    {
        // Never returns normally: a null object throws from the null check, and any other object
        // throws here with the same message.
        isNullWithException(object, errorFormat, msgParameter);
        String msg = logStartModuleName(errorFormat, msgParameter);
        throw new UnifiedThreadPoolException(PoolErrorCode.ILLEGAL_PARAMETER, msg);
    }
}
