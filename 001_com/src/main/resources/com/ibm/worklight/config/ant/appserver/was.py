# was.py: installs, updates and uninstalls the web applications of an installation on a full
# application server profile through wsadmin's AdminApp and AdminConfig objects:
#   wsadmin -p was.properties -lang jython -f was.py -profileName <profile> <arguments>
# The arguments (from AppServerTask) are the operation, the deployment target that AppServerParams
# found (scope, cell, node, server, cluster, deployment manager node and server), then
#   install <id> <group> (<war> <context root> <JNDI defaults file> <JNDI file>)...
#   update (<war> <context root> <JNDI file>)...
#   uninstall <id> <group> <context root>...
# Each application is named after its context root. A JNDI file, written by the task, is a Jython
# file "jndiProperties = [(name, type, value), ...]"; its entries become the application's
# environment entries, the task's own properties over the defaults.
import os
import sys

operation = sys.argv[0]
scope, cell, node, server, cluster, ndNode, ndServer = sys.argv[1:8]
arguments = sys.argv[8:]

def targetOptions():
    if scope == 'server':
        return ['-cell', cell, '-node', node, '-server', server]
    if scope == 'nd-server':
        return ['-cell', cell, '-node', ndNode, '-server', ndServer]
    if scope == 'nd-cluster':
        return ['-cell', cell, '-cluster', cluster]
    raise Exception('was.py: the scope %s names no server or cluster' % scope)

def applicationName(contextRoot):
    return contextRoot.lstrip('/').replace('/', '_')

def readJNDIProperties(path):
    # The tasks write no file where they have no default properties.
    if not os.path.isfile(path):
        return []
    names = {}
    execfile(path, names)
    return names['jndiProperties']

def envEntries(*paths):
    values = {}
    order = []
    for path in paths:
        for (name, type, value) in readJNDIProperties(path):
            if name not in values:
                order.append(name)
            values[name] = (type, value)
    # MapEnvEntryToWebMod rows: module, URI, name, type, description, value
    return [['.*', '.*', name, values[name][0], '.*', values[name][1]] for name in order]

if operation == 'install':
    print 'Installing the %s applications of installation %s' % (arguments[1], arguments[0])
    for i in range(2, len(arguments), 4):
        war, contextRoot, defaultsFile, jndiFile = arguments[i:i + 4]
        options = ['-appname', applicationName(contextRoot), '-contextroot', contextRoot] + targetOptions()
        entries = envEntries(defaultsFile, jndiFile)
        if entries:
            options += ['-MapEnvEntryToWebMod', entries]
        AdminApp.install(war, options)
elif operation == 'update':
    for i in range(0, len(arguments), 3):
        war, contextRoot, jndiFile = arguments[i:i + 3]
        name = applicationName(contextRoot)
        AdminApp.update(name, 'app', ['-operation', 'update', '-contents', war, '-contextroot', contextRoot])
        entries = envEntries(jndiFile)
        if entries:
            AdminApp.edit(name, ['-MapEnvEntryToWebMod', entries])
elif operation == 'uninstall':
    print 'Uninstalling the %s applications of installation %s' % (arguments[1], arguments[0])
    for contextRoot in arguments[2:]:
        AdminApp.uninstall(applicationName(contextRoot))
else:
    raise Exception('was.py: unknown operation %s' % operation)
AdminConfig.save()
