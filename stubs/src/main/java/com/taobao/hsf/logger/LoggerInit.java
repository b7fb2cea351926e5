// Stand-in for the host framework's logger holder.
package com.taobao.hsf.logger;

import com.taobao.middleware.logger.Logger;

public class LoggerInit {

    public static final Logger LOGGER = new Logger("com.taobao.hsf");
}
