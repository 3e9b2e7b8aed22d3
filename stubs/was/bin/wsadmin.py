# Stand-in for the wsadmin scripting host of a full application server profile (the maker's host
# program). Run by bin/wsadmin.sh as: wsadmin.py <profile dir> [-p <properties>] [-lang jython]
#   -f <script> -profileName <profile> [-username U -password W] [script arguments]
# It needs a started server of the profile (startServer.sh), then runs the script with sys.argv set
# to the script arguments and with the AdminApp and AdminConfig members the project's scripts call.
# AdminApp's changes go to a workspace that AdminConfig.save() writes into the profile:
# config/cells/<cell>/applications/<app>.ear/deployments/<app>/deployment.json (archive, context
# root, target, environment entries) and the archive in installedApps/<cell>/<app>.ear/; unsaved
# changes are dropped. Each call is logged to <profile>/logs/wsadmin.traceout.
import json
import os
import re
import shutil
import sys
import time

profileDir = sys.argv[1]
options = {}
scriptArgs = []
args = sys.argv[2:]
i = 0
while i < len(args):
    if args[i] in ('-p', '-lang', '-f', '-profileName', '-username', '-password'):
        options[args[i]] = args[i + 1]
        i += 2
    else:
        # wsadmin takes one level of backslash escapes off the script arguments
        scriptArgs.append(re.sub(r'\\(.)', r'\1', args[i]))
        i += 1

def fail(message):
    sys.stderr.write('wsadmin stand-in: %s\n' % message)
    sys.exit(1)

profile = options.get('-profileName')
# a stand-alone profile holds one cell
cell = os.listdir(os.path.join(profileDir, 'config', 'cells'))[0]
logsDir = os.path.join(profileDir, 'logs')
if not [s for s in (os.listdir(logsDir) if os.path.isdir(logsDir) else [])
        if os.path.isfile(os.path.join(logsDir, s, s + '.state'))]:
    fail('no server of profile %s is started to connect to' % profile)

trace = open(os.path.join(logsDir, 'wsadmin.traceout'), 'w')

def log(text):
    trace.write('[%s] %s\n' % (time.strftime('%Y-%m-%d %H:%M:%S'), text))
    trace.flush()

log('wsadmin -f %s -profileName %s, script arguments %r' % (options.get('-f'), profile, scriptArgs))

class ScriptingException(Exception):
    pass

appsDir = os.path.join(profileDir, 'config', 'cells', cell, 'applications')
installedDir = os.path.join(profileDir, 'installedApps', cell)
workspace = {}   # application name -> record, or None once uninstalled
archives = {}    # application name -> archive to copy at save

def deploymentFile(name):
    return os.path.join(appsDir, name + '.ear', 'deployments', name, 'deployment.json')

def load(name):
    if name in workspace:
        return workspace[name]
    if os.path.isfile(deploymentFile(name)):
        return json.load(open(deploymentFile(name)))
    return None

def loadInstalled(name):
    record = load(name)
    if record is None:
        raise ScriptingException('application %s not found' % name)
    return record

def optionMap(optionList):
    return dict(zip(optionList[0::2], optionList[1::2]))

def target(o):
    if o.get('-cell', cell) != cell:
        raise ScriptingException('cell %s not found' % o['-cell'])
    cellDir = os.path.join(profileDir, 'config', 'cells', cell)
    if '-cluster' in o:
        config = os.path.join(cellDir, 'clusters', o['-cluster'], 'cluster.xml')
        name = 'WebSphere:cell=%s,cluster=%s' % (cell, o['-cluster'])
    else:
        config = os.path.join(cellDir, 'nodes', o.get('-node', ''), 'servers', o.get('-server', ''), 'server.xml')
        name = 'WebSphere:cell=%s,node=%s,server=%s' % (cell, o.get('-node'), o.get('-server'))
    if not os.path.isfile(config):
        raise ScriptingException('target %s not found' % name)
    return name

def setEnvEntries(record, rows):
    # rows: module, URI, name, type, description, value
    for row in rows:
        record['envEntries'][row[2]] = [row[3], row[5]]

def setArchive(name, record, archive):
    if not os.path.isfile(archive):
        raise ScriptingException('archive %s not found' % archive)
    record['archive'] = os.path.basename(archive)
    archives[name] = archive

class AdminAppStandIn:
    def install(self, archive, optionList):
        log('AdminApp.install(%r, %r)' % (archive, optionList))
        o = optionMap(optionList)
        name = o['-appname']
        if load(name) is not None:
            raise ScriptingException('application %s already exists' % name)
        record = {'contextRoot': o['-contextroot'], 'target': target(o), 'envEntries': {}}
        setArchive(name, record, archive)
        setEnvEntries(record, o.get('-MapEnvEntryToWebMod', []))
        workspace[name] = record
        return ''

    def update(self, name, contentType, optionList):
        log('AdminApp.update(%r, %r, %r)' % (name, contentType, optionList))
        record = loadInstalled(name)
        o = optionMap(optionList)
        if contentType != 'app' or o.get('-operation') != 'update':
            raise ScriptingException('this stand-in updates whole applications only (app, -operation update)')
        setArchive(name, record, o['-contents'])
        record['contextRoot'] = o.get('-contextroot', record['contextRoot'])
        workspace[name] = record
        return ''

    def edit(self, name, optionList):
        log('AdminApp.edit(%r, %r)' % (name, optionList))
        record = loadInstalled(name)
        setEnvEntries(record, optionMap(optionList).get('-MapEnvEntryToWebMod', []))
        workspace[name] = record
        return ''

    def uninstall(self, name):
        log('AdminApp.uninstall(%r)' % name)
        loadInstalled(name)
        workspace[name] = None
        return ''

class AdminConfigStandIn:
    def save(self):
        log('AdminConfig.save()')
        for name, record in workspace.items():
            earDir = os.path.join(installedDir, name + '.ear')
            if record is None:
                shutil.rmtree(os.path.join(appsDir, name + '.ear'))
                shutil.rmtree(earDir, True)
                continue
            if name in archives:
                shutil.rmtree(earDir, True)
                os.makedirs(earDir)
                shutil.copy(archives[name], earDir)
            if not os.path.isdir(os.path.dirname(deploymentFile(name))):
                os.makedirs(os.path.dirname(deploymentFile(name)))
            out = open(deploymentFile(name), 'w')
            json.dump(record, out, indent=2, sort_keys=True, separators=(',', ': '))
            out.close()
        workspace.clear()
        archives.clear()
        return ''

sys.argv = scriptArgs
try:
    execfile(options['-f'], {'__name__': '__main__', 'AdminApp': AdminAppStandIn(), 'AdminConfig': AdminConfigStandIn()})
except SystemExit:
    raise
except:
    log('%s: %s' % (sys.exc_info()[0].__name__, sys.exc_info()[1]))
    raise
if workspace:
    log('unsaved changes dropped: %s' % ', '.join(workspace.keys()))
