package com.iflytek.pushclient.core.protocol;

import java.util.List;

/**
 * Stand-in for the vendor push client's missing MessageBatch: the messages and commands that
 * came from the push server together.
 */
public final class MessageBatch {
    private final List<PushMessage> messages;
    private final List<PushCommand> commands;

    public MessageBatch(List<PushMessage> messages, List<PushCommand> commands) {
        this.messages = messages;
        this.commands = commands;
    }

    public List<PushMessage> getMessages() {
        return messages;
    }

    public List<PushCommand> getCommands() {
        return commands;
    }
}
