# Settings of the Java agent. The agent reads this file from core/config beside Agent.jar (or from the file that
# -Dcom.dorratra.introscope.agentProfile names). A Java system property of the same name (-Dkey=value) wins over
# the value given here. Relative paths are relative to this folder.

# The agent's name, as the server shows it
introscope.agent.agentName=ExampleAgent

# AutoProbe instruments the classes that the directive files name; the folder hotdeploy holds what the agent's
# entry point and JMS parent detection persist (its lock file, AutoPersist.pbd)
introscope.autoprobe.enable=true
introscope.autoprobe.directivesFile=default.pbl,hotdeploy
introscope.autoprobe.logfile=../../logs/AutoProbe.log

# The folder of the extension jars
introscope.agent.extensions.directory=../ext

# The agent's messages: their level and where they go
introscope.agent.log.level.root=INFO
introscope.agent.log.destination=console

# The server the agent reports to: the stand-in on this machine. Another server or port without editing this file:
# -DagentManager.url.1=localhost:<port>
introscope.agent.enterprisemanager.connectionorder=DEFAULT
introscope.agent.enterprisemanager.transport.tcp.host.DEFAULT=localhost
introscope.agent.enterprisemanager.transport.tcp.port.DEFAULT=5001
