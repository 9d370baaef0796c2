// Runs at generate-sources: puts each AAR's classes on the class path, makes R for the app and
// every library with Debian's aapt, and writes the resource settings Robolectric reads.
import java.util.zip.ZipFile

def unzip(File zip, File dest) {
    new ZipFile(zip).withCloseable { z ->
        z.entries().findAll { !it.directory && it.name != 'META-INF/MANIFEST.MF' }.each { e ->
            def out = new File(dest, e.name)
            out.parentFile.mkdirs()
            out.withOutputStream { it << z.getInputStream(e) }
        }
    }
}

def base = project.basedir
def target = new File(project.build.directory)
def classes = new File(project.build.outputDirectory)
def resDirs = []
def packages = []
project.artifacts.findAll { it.type == 'aar' }.each { artifact ->
    def dir = new File(target, "aar/${artifact.groupId}-${artifact.artifactId}")
    if (!dir.exists()) {
        unzip(artifact.file, dir)
        // aapt v1 reads ids only as <item type="id" .../>
        new File(dir, 'res').listFiles()?.findAll { it.name.startsWith('values') }*.eachFile { f ->
            if (f.name.endsWith('.xml')) {
                f.text = f.text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
            }
        }
        ([new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles() ?: []))
            .findAll { it.name.endsWith('.jar') && it.exists() }
            .each { unzip(it, classes) }
    }
    if (new File(dir, 'res').exists()) resDirs << new File(dir, 'res').path
    packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
}

def generated = new File(target, 'generated-sources/r')
generated.mkdirs()
def apk = new File(target, 'resources.ap_')
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest.path,
               '-I', '/usr/share/android-framework-res/framework-res.apk',
               '-J', generated.path, '-F', apk.path, '-S', new File(base, 'src/main/res').path] +
        resDirs.collectMany { ['-S', it] } + ['--extra-packages', packages.unique().join(':')]
def process = command.execute()
process.consumeProcessOutput(System.out, System.err)
if (process.waitFor() != 0) throw new IllegalStateException("aapt failed: ${command.join(' ')}")
project.addCompileSourceRoot(generated.path)

def config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${manifest.path}\nandroid_resource_apk=${apk.path}\n" +
        "android_custom_package=io.torbemex.slotcom\n"
