#!/usr/bin/env python3
"""The Android part of the Maven build, run in generate-sources.

Maven copies the library AARs to target/aars/main (compile and runtime) and target/aars/all (with
tests). This script
  - unpacks each AAR's classes.jar and libs/*.jar into target/classes (test-only AARs into
    target/test-classes), giving each META-INF/*.kotlin_module a name of its own;
  - links the app's res with every AAR's res in one aapt run against Debian's framework-res.apk,
    which gives R.java for the app and each library package and the resource apk;
  - writes com/android/tools/test_config.properties, by which Robolectric finds the app.
"""
import io, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'com.valvivio.novuto'
ANDROID_NS = '{http://schemas.android.com/apk/res/android}'


def aars(folder):
    d = os.path.join(T, 'aars', folder)
    return sorted(f for f in os.listdir(d) if f.endswith('.aar')) if os.path.isdir(d) else []


def unpack_jar(data, dest, tag):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for info in jar.infolist():
            name = info.filename
            if info.is_dir() or name.endswith('module-info.class'):
                continue
            if name.startswith('META-INF/') and name.endswith('.kotlin_module'):
                name = 'META-INF/%s-%s' % (tag, os.path.basename(name))
            out = os.path.join(dest, name)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, 'wb') as fh:
                fh.write(jar.read(info))


def fix_values(text):
    """What aapt v1 rejects in current AAR resources."""
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
    text = re.sub(r'<attr\s[^>]*name="android:[^"]+"[^>]*>',
                  lambda m: re.sub(r'\s+format="[^"]*"', '', m.group(0)), text)
    text = re.sub(r'<dimen\s+name="([^"]+)"\s*>([^<]*%)</dimen>',
                  r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    text = re.sub(r'<attr\s+name="android:lStar"\s*/>', '', text)
    text = re.sub(r'<item\s+name="android:lStar"[^>]*>[^<]*</item>', '', text)
    text = re.sub(r'\s+android:lStar="[^"]*"', '', text)
    return text


def too_new(name):
    """Resources for API 30 and up name framework resources that API-29 framework-res lacks."""
    m = re.search(r'-v(\d+)/', name)
    return m is not None and int(m.group(1)) > 29


def expand_macros(files):
    """aapt v1 has no <macro>: put each macro's value where it is used."""
    macros = {}
    for text in files.values():
        macros.update(re.findall(r'<macro\s+name="([^"]+)"\s*>([^<]*)</macro>', text))
    for name, text in files.items():
        text = re.sub(r'\s*<macro\s+name="[^"]+"\s*>[^<]*</macro>', '', text)
        files[name] = re.sub(r'@macro/(\w+)', lambda m: macros[m.group(1)].strip(), text)


def unpack_aar(path, classes_dest, res_root):
    tag = os.path.basename(path)[:-4]
    package = None
    with zipfile.ZipFile(path) as aar:
        names = aar.namelist()
        for name in names:
            if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                unpack_jar(aar.read(name), classes_dest, tag + '-' + os.path.basename(name)[:-4])
        res = [n for n in names if n.startswith('res/') and not n.endswith('/') and not too_new(n)]
        if res and 'AndroidManifest.xml' in names:
            package = re.search(rb'package="([^"]+)"', aar.read('AndroidManifest.xml')).group(1).decode()
            dest = os.path.join(res_root, tag)
            xml = {n: fix_values(aar.read(n).decode('utf-8')) for n in res if n.endswith('.xml')}
            expand_macros(xml)
            for n in xml:
                if n.startswith('res/layout'):
                    xml[n] = xml[n].replace('"@id/', '"@+id/')
            for name in res:
                out = os.path.join(dest, name)
                os.makedirs(os.path.dirname(out), exist_ok=True)
                with open(out, 'wb') as fh:
                    fh.write(xml[name].encode('utf-8') if name in xml else aar.read(name))
            return package, os.path.join(dest, 'res')
    return package, None


def lstar_fields(r_dir):
    """Gives back R.styleable.*_android_lStar, dropped with android:lStar, as the index of lStar."""
    for dirpath, _, files in os.walk(r_dir):
        for f in files:
            if f != 'R.java':
                continue
            p = os.path.join(dirpath, f)
            src = open(p, encoding='utf-8').read()
            own = dict(re.findall(r'public static (?:final )?int (\w+)_lStar\s*=\s*(\d+);', src))
            extra = ''.join('        public static final int %s_android_lStar = %s;\n' % (k, v)
                            for k, v in own.items() if '%s_android_lStar' % k not in src)
            if extra:
                src = re.sub(r'(public static final class styleable \{\n)', lambda m: m.group(1) + extra, src, 1)
                open(p, 'w', encoding='utf-8').write(src)


def library_r(r_dir, packages):
    """Each library package gets an R whose nested classes extend the app's: the ids are one table,
    and a library's getstatic on its own R$id finds the field in the superclass."""
    app_r = os.path.join(r_dir, *APP_PACKAGE.split('.'), 'R.java')
    src = open(app_r, encoding='utf-8').read()
    src = src.replace('public static final class ', 'public static class ')
    open(app_r, 'w', encoding='utf-8').write(src)
    kinds = re.findall(r'public static class (\w+) \{', src)
    for package in packages:
        d = os.path.join(r_dir, *package.split('.'))
        os.makedirs(d, exist_ok=True)
        with open(os.path.join(d, 'R.java'), 'w', encoding='utf-8') as fh:
            fh.write('package %s;\n\npublic final class R {\n' % package)
            for kind in kinds:
                fh.write('    public static final class %s extends %s.R.%s {}\n' % (kind, APP_PACKAGE, kind))
            fh.write('}\n')


def main():
    main_aars = aars('main')
    test_aars = [a for a in aars('all') if a not in main_aars]
    res_root = os.path.join(T, 'aar-res')
    shutil.rmtree(res_root, ignore_errors=True)
    packages, res_dirs = [], []
    for folder, names, dest in (('main', main_aars, 'classes'), ('all', test_aars, 'test-classes')):
        for name in names:
            package, res = unpack_aar(os.path.join(T, 'aars', folder, name), os.path.join(T, dest), res_root)
            if res:
                res_dirs.append(res)
                if package != APP_PACKAGE and package not in packages:
                    packages.append(package)
    r_dir = os.path.join(T, 'generated-sources', 'r')
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    apk = os.path.join(T, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', os.path.join(ROOT, 'src/main/AndroidManifest.xml'), '-I', FRAMEWORK,
           '-J', r_dir, '-F', apk, '-S', os.path.join(ROOT, 'src/main/res')]
    for res in res_dirs:
        cmd += ['-S', res]
    assets = os.path.join(ROOT, 'src/main/assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    subprocess.run(cmd, check=True)
    lstar_fields(r_dir)
    library_r(r_dir, packages)
    config = os.path.join(T, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as fh:
        fh.write('android_merged_manifest=%s\n' % os.path.join(ROOT, 'src/main/AndroidManifest.xml'))
        fh.write('android_resource_apk=%s\n' % apk)
        fh.write('android_custom_package=%s\n' % APP_PACKAGE)


if __name__ == '__main__':
    sys.exit(main())
