/*
 * Thread-limit modes, each with a numeric code: NUMBER is 1 and RATE is 2. getTaskLimitEnum maps a
 * code back to its mode and returns null for any other code, such as 3.
 */
package kd.bos.unifiedthreadpool.tasktype;

/**
 * 线程限制模式
 *
 * @cloudModule pthreadpools
 **/
public enum ThreadLimitedModel
{
    /**
     * 数量
     */
    NUMBER(1),
    /**
     * 比例
     */
    RATE(2);
    private int type;

    ThreadLimitedModel(int type)
    {
        this.type = type;
    }

    public static ThreadLimitedModel getTaskLimitEnum(int type)
    {
        for (ThreadLimitedModel limitEnum : ThreadLimitedModel.values())
        {
            if (type == limitEnum.type)
            {
                return limitEnum;
            }
        }
        return null;
    }

    public int getType()
    {
        return type;
    }
}
