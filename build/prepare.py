#!/usr/bin/env python3
"""The build's step before compiling (pom.xml runs it in generate-sources).

There is no Android SDK or Gradle here: this step does what the Android build would.
1. Copies src/main/java to target/app-src, less the files in build/not-yet.txt.
2. Puts the classes of each AAR on the class path (target/classes, or target/test-classes
   for test-scope AARs) and stages its res/ with the rewrites Debian's aapt v1 needs.
3. Runs aapt: R for the app, the libraries and the extra packages, and the resources apk.
4. Writes Robolectric's com/android/tools/test_config.properties.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

BASE, TARGET = sys.argv[1], sys.argv[2]
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.velmelix.icamera.cameraios.iphonecamera"
EXTRA_PACKAGES = ["res", "shared"]
# Libraries whose resources win over those of the libraries they use (aapt v1: the first -S wins).
FIRST_LIBRARIES = ["material", "navigation-fragment", "navigation-runtime", "navigation-common", "appcompat"]

MAIN = os.path.join(BASE, "src", "main")
MANIFEST = os.path.join(MAIN, "AndroidManifest.xml")
GEN = os.path.join(TARGET, "generated-sources", "r")
STAGE = os.path.join(TARGET, "res-stage")
APK = os.path.join(TARGET, "resources.ap_")


def copy_sources():
    with open(os.path.join(BASE, "build", "not-yet.txt")) as f:
        left_out = {l.strip() for l in f if l.strip() and not l.startswith("#")}
    src = os.path.join(MAIN, "java")
    out = os.path.join(TARGET, "app-src")
    shutil.rmtree(out, ignore_errors=True)
    for root, _, files in os.walk(src):
        for name in files:
            rel = os.path.relpath(os.path.join(root, name), src)
            if rel not in left_out:
                os.makedirs(os.path.join(out, os.path.dirname(rel)), exist_ok=True)
                shutil.copy2(os.path.join(src, rel), os.path.join(out, rel))


def dependencies():
    deps = []
    with open(os.path.join(TARGET, "deps.txt")) as f:
        for line in f:
            m = re.match(r"\s+([^:\s]+):([^:]+):(\w+):([^:]+):(\w+):(\S+)", line)
            if m:
                deps.append(m.groups())
    return deps


def write_if_changed(path, text):
    if os.path.exists(path) and open(path).read() == text:
        return False
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w") as f:
        f.write(text)
    return True


# --- rewrites of library resources that aapt v1 rejects ---------------------------------------

def rewrite_values(text, macros):
    text = re.sub(r"<macro\b[^>]*>.*?</macro>", "", text, flags=re.S)
    text = re.sub(r"<id\s+name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<dimen\s+name=\"([^\"]+)\">(\s*[\d.]+%\s*)</dimen>",
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    text = re.sub(r"<attr\b[^>]*\bname=\"android:[^\"]*\"[^>]*>",
                  lambda m: re.sub(r"\s+format=\"[^\"]*\"", "", m.group(0)), text)
    return inline_macros(text, macros)


def inline_macros(text, macros):
    return re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)


def stage_library(aar, dest):
    with zipfile.ZipFile(aar) as z:
        names = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
        files = {n: z.read(n) for n in names}
        os.makedirs(dest, exist_ok=True)
        manifest = z.read("AndroidManifest.xml").decode()
    package = re.search(r"package=\"([^\"]+)\"", manifest).group(1)
    macros = {}
    for n, data in files.items():
        if n.endswith(".xml") and "/values" in n:
            for m in re.finditer(r"<macro\s+name=\"([^\"]+)\">(.*?)</macro>", data.decode(), re.S):
                macros[m.group(1)] = m.group(2).strip()
    for n, data in files.items():
        path = os.path.join(dest, n)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        if n.endswith(".xml"):
            text = data.decode()
            if "/values" in n:
                text = rewrite_values(text, macros)
            else:
                text = inline_macros(text.replace('"@id/', '"@+id/'), macros)
            data = text.encode()
        with open(path, "wb") as f:
            f.write(data)
    return package


def stage_app(dest):
    """The app's res/, with res/navigation staged as res/xml (aapt v1 has no navigation type)."""
    src = os.path.join(MAIN, "res")
    shutil.rmtree(dest, ignore_errors=True)
    os.makedirs(dest)
    if not os.path.isdir(src):
        return
    for root, _, files in os.walk(src):
        for name in files:
            rel = os.path.relpath(os.path.join(root, name), src)
            folder, file = os.path.split(rel)
            folder = re.sub(r"^navigation", "xml", folder)
            path = os.path.join(dest, folder, file)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            if name.endswith(".xml"):
                with open(os.path.join(src, rel)) as f:
                    text = f.read().replace("@navigation/", "@xml/")
                with open(path, "w") as f:
                    f.write(text)
            else:
                shutil.copy2(os.path.join(src, rel), path)


# --- framework resources newer than Debian's framework-res.apk (API 29) -----------------------

def framework_extras(res_dirs, android_all):
    """Builds an apk of the `android` resources that the staged resources use and API 29 lacks,
    with the ids android-all's android.R gives them."""
    dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    known = set(re.findall(r"resource 0x[0-9a-f]+ android:(\w+/[\w.]+)", dump))
    used = set()
    for d in res_dirs:
        for root, _, files in os.walk(d):
            for name in files:
                if not name.endswith(".xml"):
                    continue
                with open(os.path.join(root, name), encoding="utf-8", errors="replace") as f:
                    text = f.read()
                used |= {"attr/" + a for a in re.findall(r"\bandroid:(\w+)=", text)}
                used |= {"attr/" + a for a in re.findall(r"name=\"android:(\w+)\"", text)}
                used |= {"attr/" + a for a in re.findall(r"\?android:(?:attr/)?(\w+)", text)}
                used |= {t + "/" + n for t, n in re.findall(r"@android:(\w+)/([\w.]+)", text)}
    missing = sorted(u for u in used if u not in known and not u.startswith("id/"))
    if not missing:
        return None
    ids = {}
    for kind in sorted({m.split("/")[0] for m in missing}):
        out = subprocess.run(["javap", "-constants", "-cp", android_all, "android.R$" + kind],
                             capture_output=True, text=True).stdout
        for name, value in re.findall(r"static final int (\w+) = (-?\d+);", out):
            ids[kind + "/" + name] = int(value) & 0xFFFFFFFF
    body, public = [], []
    for m in missing:
        kind, name = m.split("/")
        java_name = name.replace(".", "_")
        if kind + "/" + java_name not in ids:
            continue
        public.append(f'<public type="{kind}" name="{name}" id="0x{ids[kind + "/" + java_name]:08x}"/>')
        body.append({"attr": f'<attr name="{name}" format="float|integer|boolean|color|dimension|reference|string|enum|flags"/>',
                     "style": f'<style name="{name}"/>',
                     "color": f'<color name="{name}">#ff000000</color>',
                     "dimen": f'<dimen name="{name}">0dp</dimen>'}.get(kind, f'<item type="{kind}" name="{name}"/>'))
    folder = os.path.join(TARGET, "framework-extras")
    shutil.rmtree(folder, ignore_errors=True)
    os.makedirs(os.path.join(folder, "res", "values"))
    with open(os.path.join(folder, "AndroidManifest.xml"), "w") as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    with open(os.path.join(folder, "res", "values", "extras.xml"), "w") as f:
        f.write("<resources>\n" + "\n".join(body) + "\n</resources>\n")
    with open(os.path.join(folder, "res", "values", "public.xml"), "w") as f:
        f.write("<resources>\n" + "\n".join(public) + "\n</resources>\n")
    apk = os.path.join(folder, "extras.apk")
    subprocess.run(["aapt", "package", "-f", "-x", "-M", os.path.join(folder, "AndroidManifest.xml"),
                    "-S", os.path.join(folder, "res"), "-I", FRAMEWORK, "-F", apk], check=True,
                   stderr=subprocess.DEVNULL)
    return apk


def newest(paths):
    t = 0
    for p in paths:
        if os.path.isfile(p):
            t = max(t, os.path.getmtime(p))
        for root, _, files in os.walk(p):
            for name in files:
                t = max(t, os.path.getmtime(os.path.join(root, name)))
    return t


def main():
    copy_sources()
    deps = dependencies()
    aars = [d for d in deps if d[2] == "aar"]
    android_all = next(d[5] for d in deps if d[1] == "android-all")

    # AAR classes and library resources, redone when the AAR list changes.
    stamp = os.path.join(TARGET, "aars.txt")
    key = "\n".join(sorted(d[5] + ":" + d[4] for d in aars))
    lib_root = os.path.join(STAGE, "libs")
    if write_if_changed(stamp + ".new", key) or not os.path.exists(stamp):
        shutil.rmtree(lib_root, ignore_errors=True)
        for group, artifact, _, version, scope, path in aars:
            out = os.path.join(TARGET, "test-classes" if scope == "test" else "classes")
            with zipfile.ZipFile(path) as z:
                for n in z.namelist():
                    if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar")):
                        tmp = os.path.join(TARGET, "aar-jar.tmp")
                        with open(tmp, "wb") as f:
                            f.write(z.read(n))
                        with zipfile.ZipFile(tmp) as jar:
                            jar.extractall(out, [e for e in jar.namelist() if e != "META-INF/MANIFEST.MF"])
                        os.remove(tmp)
            if scope != "test":
                package = stage_library(path, os.path.join(lib_root, f"{group}_{artifact}"))
                with open(os.path.join(lib_root, f"{group}_{artifact}", "package"), "w") as f:
                    f.write(package)
        shutil.copy(stamp + ".new", stamp)

    libs = sorted(os.listdir(lib_root)) if os.path.isdir(lib_root) else []
    rank = {a: i for i, a in enumerate(FIRST_LIBRARIES)}
    libs.sort(key=lambda l: rank.get(l.split("_", 1)[1], len(rank)))
    lib_res = [os.path.join(lib_root, l, "res") for l in libs if os.path.isdir(os.path.join(lib_root, l, "res"))]
    packages = sorted({open(os.path.join(lib_root, l, "package")).read() for l in libs}) + EXTRA_PACKAGES

    # aapt, redone when the app's resources, assets or manifest are newer than its output.
    assets = os.path.join(MAIN, "assets")
    inputs = [os.path.join(MAIN, "res"), assets, MANIFEST, stamp, __file__]
    if os.path.exists(APK) and os.path.getmtime(APK) >= newest(inputs):
        write_config()
        return
    app_res = os.path.join(STAGE, "app")
    stage_app(app_res)
    extras = framework_extras([app_res] + lib_res, android_all)
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", MANIFEST, "-I", FRAMEWORK]
    if extras:
        cmd += ["-I", extras]
    for d in [app_res] + lib_res:
        cmd += ["-S", d]
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    cmd += ["--extra-packages", ":".join(packages), "--min-sdk-version", "24", "--target-sdk-version", "34",
            "-J", GEN, "-F", APK + ".tmp"]
    r = subprocess.run(cmd, capture_output=True, text=True)
    # aapt warns about each use of the framework extras apk's entries (API 29 doesn't count them): noise.
    sys.stderr.write("".join(l + "\n" for l in (r.stdout + r.stderr).splitlines()
                             if not re.match(r"ResourceType W|warning: Package not found for resource #01", l)))
    if r.returncode != 0:
        sys.exit("aapt failed")
    os.replace(APK + ".tmp", APK)
    write_config()


def write_config():
    write_if_changed(os.path.join(TARGET, "test-classes", "com", "android", "tools", "test_config.properties"),
                     f"android_merged_manifest={MANIFEST}\n"
                     f"android_resource_apk={APK}\n"
                     f"android_custom_package={APP_PACKAGE}\n")


if __name__ == "__main__":
    main()
