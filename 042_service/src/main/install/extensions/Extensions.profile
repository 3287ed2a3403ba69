# The agent's optional extensions (bundles) in this folder, each in <name>/ with its jars in <name>/lib and its settings in
# <name>/bundle.properties. They load where introscope.agent.extensions.bundles.mode is controlled or dynamic.
introscope.agent.extensions.bundles.load=AccController
