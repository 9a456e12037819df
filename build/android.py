#!/usr/bin/env python3
"""Android packaging for the Maven build, run in generate-sources.

Unpacks the AAR dependencies that maven-dependency-plugin copied to target/aar-files
(classes into target/classes or target/test-classes, res kept aside), packages the app's
resources with Debian's aapt against framework-res.apk, writes the R classes (the app's by
aapt; each library's and com.brinovia.fscmeshlib's from aapt's R.txt), and writes the
test_config.properties through which Robolectric finds the manifest and the resources.
"""
import os, re, subprocess, sys, zipfile

base, target = sys.argv[1], sys.argv[2]
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.brinovia.feasyhome"
EXTRA_PACKAGES = ["com.brinovia.fscmeshlib"]
unpacked = os.path.join(target, "aar")


def unpack(kind, classes):
    libs = []
    folder = os.path.join(target, "aar-files", kind)
    for name in sorted(os.listdir(folder)) if os.path.isdir(folder) else []:
        out = os.path.join(unpacked, name[:-4])
        stamp = os.path.join(out, ".unpacked")
        if not os.path.exists(stamp):
            with zipfile.ZipFile(os.path.join(folder, name)) as aar:
                aar.extractall(out)
            libs_dir = os.path.join(out, "libs")
            jars = [os.path.join(out, "classes.jar")] + ([os.path.join(libs_dir, j) for j in sorted(
                os.listdir(libs_dir)) if j.endswith(".jar")] if os.path.isdir(libs_dir) else [])
            for jar in jars:
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        z.extractall(classes)
            if os.path.isdir(os.path.join(out, "res")):
                patch_res(os.path.join(out, "res"))
            open(stamp, "w").close()
        libs.append(out)
    return libs


def patch_res(res):
    """aapt v1 rejects some aapt2-era library XML: rewrite those constructs in the unpacked copy."""
    for root, _, files in os.walk(res):
        for f in files:
            if not f.endswith(".xml") or not os.path.basename(root).startswith("values"):
                continue
            path = os.path.join(root, f)
            text = open(path, encoding="utf-8").read()
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            new = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', new)
            new = re.sub(r'<attr (format="[^"]*" )name="(android:[^"]+)"', r'<attr name="\2"', new)
            new = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', new)
            new = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                         r'<item type="dimen" format="fraction" name="\1">\2</item>', new)
            if new != text:
                open(path, "w", encoding="utf-8").write(new)


def declared_ids(res_dirs, out_dir):
    """aapt2 accepts forward @id/ references; aapt v1 wants every id declared first."""
    names = set()
    pattern = re.compile(r'@\+?id/([A-Za-z0-9_.]+)')
    for res in res_dirs:
        for root, _, files in os.walk(res):
            if os.path.basename(root).startswith("values"):
                continue
            for f in files:
                if f.endswith(".xml"):
                    names.update(pattern.findall(open(os.path.join(root, f), encoding="utf-8", errors="replace").read()))
    os.makedirs(os.path.join(out_dir, "values"), exist_ok=True)
    with open(os.path.join(out_dir, "values", "ids.xml"), "w") as f:
        f.write("<resources>\n")
        for n in sorted(names):
            f.write(f'    <item type="id" name="{n}"/>\n')
        f.write("</resources>\n")


def read_symbols(path):
    symbols = {}
    for line in open(path):
        parts = line.split(" ", 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols


def write_r(package, keys, symbols, out):
    classes = {}
    for kind, name in keys:
        if (kind, name) in symbols:
            classes.setdefault(kind, []).append((name, symbols[(kind, name)]))
    folder = os.path.join(out, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "R.java"), "w") as f:
        f.write(f"/* Written by build/android.py from aapt's R.txt. */\npackage {package};\n\npublic final class R {{\n")
        for kind in sorted(classes):
            f.write(f"    public static final class {kind} {{\n")
            for name, (jtype, value) in sorted(classes[kind]):
                f.write(f"        public static final {jtype} {name} = {value.replace('{', '{ ').replace('}', ' }')};\n")
            f.write("    }\n")
        f.write("}\n")


main_libs = unpack("main", os.path.join(target, "classes"))
unpack("test", os.path.join(target, "test-classes"))

app_res = os.path.join(base, "src", "main", "res")
stub_res = os.path.join(base, "stubs", "res")  # resources of the library stand-ins
lib_res = ([stub_res] if os.path.isdir(stub_res) else []) + [
    os.path.join(l, "res") for l in main_libs if os.path.isdir(os.path.join(l, "res"))]
ids_dir = os.path.join(target, "generated-ids")
declared_ids([app_res] + lib_res, ids_dir)

r_out = os.path.join(target, "generated-sources", "r")
os.makedirs(r_out, exist_ok=True)
apk = os.path.join(target, "app-resources.apk")
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "--max-res-version", "29", "-M", os.path.join(base, "src", "main", "AndroidManifest.xml"),
           "-I", FRAMEWORK, "-S", app_res]
for res in lib_res + [ids_dir]:
    command += ["-S", res]
assets = os.path.join(base, "src", "main", "assets")
if os.path.isdir(assets):
    command += ["-A", assets]
command += ["-J", r_out, "-F", apk, "--output-text-symbols", target]
subprocess.run(command, check=True)

symbols = read_symbols(os.path.join(target, "R.txt"))
packages = {}
for lib in main_libs:
    manifest, r_txt = os.path.join(lib, "AndroidManifest.xml"), os.path.join(lib, "R.txt")
    if os.path.exists(manifest) and os.path.exists(r_txt):
        package = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read()).group(1)
        packages.setdefault(package, set()).update(read_symbols(r_txt).keys())
for package in EXTRA_PACKAGES:
    packages[package] = set(symbols.keys())
for package, keys in packages.items():
    if package != APP_PACKAGE:
        write_r(package, keys, symbols, r_out)

os.makedirs(os.path.join(target, "tmp"), exist_ok=True)  # java.io.tmpdir of the tests
config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write(f"android_merged_manifest={os.path.join(base, 'src', 'main', 'AndroidManifest.xml')}\n"
            f"android_resource_apk={apk}\nandroid_custom_package={APP_PACKAGE}\n")
