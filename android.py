# Android build step, run by exec-maven-plugin in generate-sources with AndroidX coordinates
# group:artifact[:version] (a BOM among them acts as a platform). Maven cannot resolve AndroidX
# itself, so this resolves them the way Gradle does (the highest version wins, a POM's
# dependencyManagement acts as a constraint), fetches what ~/.m2 lacks with a nested mvn, unpacks
# every jar and every AAR's classes into target/classes, links the app's and the AARs' resources
# with Debian's aapt into target/res.apk (read by Robolectric) and compiles the R classes.
import glob
import io
import os
import re
import subprocess
import sys
import zipfile

REPO = os.path.expanduser('~/.m2/repository/')
TARGET = 'target/'
CLASSES = TARGET + 'classes'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
os.makedirs(TARGET + 'r', exist_ok=True)


def version_key(version):
    base, _, qualifier = version.partition('-')
    return [int(n) for n in re.findall(r'\d+', base)], not qualifier, qualifier


def path(group, artifact, version, ext):
    return f'{REPO}{group.replace(".", "/")}/{artifact}/{version}/{artifact}-{version}.{ext}'


def fetch(missing):
    """Downloads the given (group, artifact, version, ext) files, without their dependencies."""
    if not missing:
        return
    missing = list({m[:2]: m for m in missing}.values())  # one version of each in a pom
    deps = ''.join(f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
                   f'<type>{e}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>'
                   f'</exclusion></exclusions></dependency>' for g, a, v, e in missing)
    with open(TARGET + 'fetch.xml', 'w') as f:
        f.write('<project><modelVersion>4.0.0</modelVersion><groupId>fetch</groupId><artifactId>fetch</artifactId>'
                f'<version>1</version><dependencies>{deps}</dependencies></project>')
    subprocess.run(['mvn', '-q', '-B', '-f', TARGET + 'fetch.xml', 'dependency:resolve'])
    for m in missing:
        if not os.path.exists(path(*m)):
            sys.exit('cannot fetch ' + ':'.join(m))


def dependencies(xml):
    """Yields ((group, artifact), version) for each compile or runtime dependency in the xml."""
    for dep in re.findall(r'<dependency>(.*?)</dependency>', xml, re.S):
        def tag(name):
            return (re.findall(f'<{name}>\\s*([^<\\s]*)', dep) + [''])[0]
        if tag('scope') not in ('test', 'provided', 'system', 'import') and tag('optional') != 'true':
            yield (tag('groupId'), tag('artifactId')), tag('version').strip('[]()').split(',')[0]


poms = {}


def pom(ga, version):
    """Returns the dependencies, the constraints and the packaging of a POM."""
    if (ga, version) not in poms:
        text = open(path(*ga, version, 'pom')).read()
        managed = (re.findall(r'<dependencyManagement>.*</dependencyManagement>', text, re.S) + [''])[0]
        packaging = (re.findall(r'<packaging>(\w+)', text) + ['jar'])[0]
        poms[ga, version] = list(dependencies(text.replace(managed, ''))), dict(dependencies(managed)), packaging
    return poms[ga, version]


roots = [tuple(c.split(':')) for c in sys.argv[1:]]
chosen = {r[:2]: r[2] for r in roots if len(r) > 2}
constraints = {}
while True:
    before = dict(chosen), dict(constraints)
    seen, queue, missing = set(), [r[:2] for r in roots], []
    while queue:
        ga = queue.pop()
        version = max([v for v in (chosen.get(ga), constraints.get(ga)) if v], key=version_key, default='')
        if ga in seen or not version:
            continue
        chosen[ga] = version
        if not os.path.exists(path(*ga, version, 'pom')):
            missing.append((*ga, version, 'pom'))
            continue
        seen.add(ga)
        deps, managed, _ = pom(ga, version)
        for k, v in managed.items():
            constraints[k] = max(constraints.get(k, v), v, key=version_key)
        for k, v in deps:
            # kotlin-stdlib comes from the project's own pom
            if k[0] != 'org.jetbrains.kotlin' and '$' not in v:
                if v and version_key(v) > version_key(chosen.get(k, '0')):
                    chosen[k] = v
                queue.append(k)
    fetch(missing)
    if not missing and before == (chosen, constraints):
        break

artifacts = [(*ga, chosen[ga], pom(ga, chosen[ga])[2].replace('bundle', 'jar')) for ga in seen]
artifacts = [a for a in artifacts if a[3] != 'pom']
fetch([a for a in artifacts if not os.path.exists(path(*a))])
resources, packages = [], []
for g, a, v, e in artifacts:
    archive = zipfile.ZipFile(path(g, a, v, e))
    if e == 'jar':
        archive.extractall(CLASSES)
        continue
    unpacked = f'{TARGET}aar/{g}.{a}'
    for name in archive.namelist():
        if name == 'classes.jar' or name.startswith('libs/') and name.endswith('.jar'):
            zipfile.ZipFile(io.BytesIO(archive.read(name))).extractall(CLASSES)
        elif not name.endswith('.jar'):  # not lint.jar or inspector.jar
            archive.extract(name, unpacked)
    if os.path.isdir(unpacked + '/res'):
        resources += ['-S', unpacked + '/res']
    # aapt2-only syntax, and an API 31 attribute that Debian's aapt and framework lack
    for values in glob.glob(unpacked + '/res/values*/*.xml'):
        text = open(values).read()
        with open(values, 'w') as f:
            f.write(text.replace('<id name=', '<item type="id" name=')
                    .replace('"android:lStar"', '"android_lStar" format="float"'))
    if os.path.exists(unpacked + '/R.txt') and os.path.getsize(unpacked + '/R.txt'):
        packages += re.findall(r'package="([^"]+)', open(unpacked + '/AndroidManifest.xml').read())

# Debian's framework (API 29) lacks the API 33 attribute; Robolectric reads the manifest itself
with open(TARGET + 'AndroidManifest.xml', 'w') as f:
    f.write(re.sub(r'\s*android:enableOnBackInvokedCallback="\w+"', '', open('src/main/AndroidManifest.xml').read()))
subprocess.run(['aapt', 'p', '-f', '-m', '--auto-add-overlay', '-M', TARGET + 'AndroidManifest.xml',
                '-S', 'src/main/res', *resources, '-I', FRAMEWORK, '--extra-packages', ':'.join(packages),
                '-J', TARGET + 'r', '-F', TARGET + 'res.apk'], check=True)
subprocess.run(['javac', '-nowarn', '-d', CLASSES, *glob.glob(TARGET + 'r/**/*.java', recursive=True)], check=True)
