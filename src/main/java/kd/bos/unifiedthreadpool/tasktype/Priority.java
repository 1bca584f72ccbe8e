package kd.bos.unifiedthreadpool.tasktype;

/**
 * 任务类型的优先级，按级别从低到高声明，级别越高越先执行
 *
 * @cloudModule pthreadpools
 **/
public enum Priority
{
    ONE(1),
    TWO(2),
    THREE(3),
    FOUR(4),
    FIVE(5),
    SIX(6),
    SEVEN(7),
    EIGHT(8),
    NINE(9),
    TEN(10);
    private int level;

    Priority(int level)
    {
        this.level = level;
    }

    /**
     * Returns null for a level other than 1 to 10, so callers must check the result.
     */
    public static Priority getByLevel(int level)
    {
        for (Priority priority : Priority.values())
        {
            if (level == priority.level)
            {
                return priority;
            }
        }
        return null;
    }

    public int getLevel()
    {
        return level;
    }
}
