#!/usr/bin/env python3
"""Stages the AAR dependencies for the Maven build and makes the resources with aapt.

Maven can't put an AAR on a class path. With build/aar-handler (loaded through .mvn/jvm.config) an AAR
dependency resolves to <a>-<v>.jar; this script finds the ones Maven can't resolve, fetches their AARs,
stages each classes.jar under that name in target/aar-repo, unpacks their res/, and runs aapt over the
app's and the libraries' resources: R.java for the app and each library package, and resources.ap_ with
the test_config.properties through which Robolectric finds them.
"""
import os, re, shutil, subprocess, sys, zipfile
from xml.etree import ElementTree

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
M2 = os.path.expanduser("~/.m2/repository")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def mvn(*args, ext=True):
    cmd = ["mvn", "-B", "-q"] + ([] if ext else ["-Dmaven.ext.class.path="]) + list(args)
    return subprocess.run(cmd, cwd=ROOT, capture_output=True, text=True)


def unresolved():
    out = mvn("dependency:tree", "-Dscope=test", "-DoutputFile=target/tree.txt")
    text = out.stdout + out.stderr
    if out.returncode == 0:
        return []
    m = re.search(r"could not be resolved: ([^\n]*)", text)
    if not m:
        sys.exit("dependency:tree failed:\n" + text[-4000:])
    return [c.split(": ")[0].strip() for c in m.group(1).split(", ")]


def fetch(coords):
    deps = []
    for c in coords:
        g, a, _, v = c.split(":")[:4]
        deps.append(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
                    f"<type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
                    f"</exclusion></exclusions></dependency>")
    d = os.path.join(T, "aar-fetch")
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, "pom.xml"), "w") as f:
        f.write('<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>aar-fetch</artifactId>'
                f'<version>1</version><dependencies>{"".join(deps)}</dependencies></project>')
    out = mvn("-f", "target/aar-fetch/pom.xml", "dependency:resolve", ext=False)
    if out.returncode:
        sys.exit("fetching AARs failed:\n" + (out.stdout + out.stderr)[-4000:])


def stage(coords):
    for c in coords:
        g, a, _, v = c.split(":")[:4]
        aar = os.path.join(M2, *g.split("."), a, v, f"{a}-{v}.aar")
        dest = os.path.join(T, "aar-repo", *g.split("."), a, v)
        os.makedirs(dest, exist_ok=True)
        with zipfile.ZipFile(aar) as z, zipfile.ZipFile(os.path.join(dest, f"{a}-{v}.jar"), "w") as out:
            names = set(z.namelist())
            seen = set()
            jars = (["classes.jar"] if "classes.jar" in names else []) + \
                   sorted(n for n in names if n.startswith("libs/") and n.endswith(".jar"))
            for j in jars:
                with zipfile.ZipFile(z.open(j)) as inner:
                    for e in inner.infolist():
                        if e.filename not in seen and not e.is_dir():
                            seen.add(e.filename)
                            out.writestr(e, inner.read(e))


def aars_on_classpath():
    """(aar path, package) of every AAR in the test class path, from the resolved tree."""
    result = []
    for line in open(os.path.join(T, "tree.txt")):
        m = re.search(r"([\w.\-]+):([\w.\-]+):(aar|jar):([\w.\-]+):(compile|runtime|test|provided)", line)
        if not m:
            continue
        g, a, _, v, _ = m.groups()
        aar = os.path.join(M2, *g.split("."), a, v, f"{a}-{v}.aar")
        if os.path.exists(aar):
            result.append(aar)
    return sorted(set(result))


def resources():
    gen, res_root = os.path.join(T, "generated-sources", "aapt"), os.path.join(T, "aar-res")
    shutil.rmtree(gen, ignore_errors=True)
    shutil.rmtree(res_root, ignore_errors=True)
    os.makedirs(gen)
    res_dirs, packages = [], []
    for aar in aars_on_classpath():
        with zipfile.ZipFile(aar) as z:
            names = z.namelist()
            pkg = ElementTree.fromstring(z.read("AndroidManifest.xml")).get("package")
            rtxt = z.read("R.txt").decode() if "R.txt" in names else ""
            if not any(n.startswith("res/") and not n.endswith("/") for n in names) and not rtxt.strip():
                continue
            d = os.path.join(res_root, os.path.basename(aar)[:-4])
            for n in names:
                if n.startswith("res/") and not n.endswith("/"):
                    z.extract(n, d)
            if os.path.isdir(os.path.join(d, "res")):
                fix_values(os.path.join(d, "res"))
                res_dirs.append(os.path.join(d, "res"))
            if rtxt.strip() and pkg not in packages:
                packages.append(pkg)
    # This aapt's framework predates some manifest attributes; Robolectric reads the full manifest itself.
    manifest = open(os.path.join(ROOT, "src/main/AndroidManifest.xml"), encoding="utf-8").read()
    manifest = re.sub(r'\s*android:(dataExtractionRules|foregroundServiceType)="[^"]*"', "", manifest)
    os.makedirs(os.path.join(T, "aapt"), exist_ok=True)
    with open(os.path.join(T, "aapt", "AndroidManifest.xml"), "w", encoding="utf-8") as f:
        f.write(manifest)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", os.path.join(T, "aapt", "AndroidManifest.xml"),
           "-I", FRAMEWORK, "-S", os.path.join(ROOT, "src/main/res")]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["--extra-packages", ":".join(packages), "-J", gen, "-F", os.path.join(T, "resources.ap_")]
    out = subprocess.run(cmd, capture_output=True, text=True)
    if out.returncode:
        sys.exit("aapt failed:\n" + out.stderr[-6000:])
    cfg = os.path.join(T, "test-config", "com", "android", "tools")
    os.makedirs(cfg, exist_ok=True)
    with open(os.path.join(cfg, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={ROOT}/src/main/AndroidManifest.xml\n"
                f"android_resource_apk={T}/resources.ap_\nandroid_custom_package=com.garsario\n")


def fix_values(res):
    """aapt v1 reads neither <id name=.../> nor android:lStar (API 31)."""
    for dirpath, _, files in os.walk(res):
        for fn in files:
            p = os.path.join(dirpath, fn)
            if not fn.endswith(".xml"):
                continue
            s = open(p, encoding="utf-8").read()
            t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
            t = re.sub(r'\s*android:lStar="[^"]*"', "", t)
            t = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", t)
            t = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', "", t)
            if t != s:
                open(p, "w", encoding="utf-8").write(t)


def link_sources():
    """target/src: src/main/java less the files that build/left-out.txt names."""
    base = os.path.join(ROOT, "src", "main", "java", "com", "garsario")
    left_out = set()
    for line in open(os.path.join(ROOT, "build", "left-out.txt"), encoding="utf-8"):
        line = line.strip()
        if line and not line.startswith("#"):
            left_out.add(line.split()[0])
    dest = os.path.join(T, "src")
    shutil.rmtree(dest, ignore_errors=True)
    for dirpath, _, files in os.walk(base):
        for fn in files:
            rel = os.path.relpath(os.path.join(dirpath, fn), base)
            if rel not in left_out:
                target = os.path.join(dest, "com", "garsario", rel)
                os.makedirs(os.path.dirname(target), exist_ok=True)
                os.symlink(os.path.join(dirpath, fn), target)


if __name__ == "__main__":
    link_sources()
    if sys.argv[1:] == ["--sources"]:
        sys.exit()
    for _ in range(3):
        missing = unresolved()
        if not missing:
            break
        fetch(missing)
        stage(missing)
    else:
        sys.exit("AARs still unresolved: " + ", ".join(unresolved()))
    resources()
