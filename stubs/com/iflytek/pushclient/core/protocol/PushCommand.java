package com.iflytek.pushclient.core.protocol;

/**
 * Stand-in for the vendor push client's missing PushCommand: a command line from the push
 * server ("CMD id command source").
 */
public final class PushCommand {
    private final String id;
    private final CmdType command;
    private final String source;

    public PushCommand(String id, CmdType command, String source) {
        this.id = id;
        this.command = command;
        this.source = source;
    }

    public String getId() {
        return id;
    }

    public CmdType getCommand() {
        return command;
    }

    public String getSource() {
        return source;
    }
}
