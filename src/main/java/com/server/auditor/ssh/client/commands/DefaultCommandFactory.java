package com.server.auditor.ssh.client.commands;

import com.server.auditor.ssh.client.commands.base.CommandFactory;

public class DefaultCommandFactory implements CommandFactory {
}
