// Stand-in for the EC framework's daytime: the start of one period of a time scope.
package com.ec.eccore.util.date;

public interface IDaytime {

    /** yyyy-MM-ddTHH:mm:ss */
    String getIsoDaytime();

    /** The ISO daytime; for a sub-daily time scope followed by the summer-time flag, S (summer) or W (winter). */
    String asString();
}
