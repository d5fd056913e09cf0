# Unpacks the AAR dependencies' classes into target/classes, then links their resources and the
# manifest with Debian's aapt into target/res.apk and compiles the R classes it writes.
set -e
cd target
rm -rf aar gen
mkdir aar gen
for a in dependency/*.aar; do
  d=aar/$(basename $a .aar)
  unzip -qo $a -d $d
  if [ -f $d/classes.jar ]; then unzip -qo $d/classes.jar -d classes; fi
  if [ -d $d/res ]; then res="$res -S $d/res"; fi
  if [ -s $d/R.txt ]; then packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"; fi
done
sed -i 's/<id name=/<item type="id" name=/g' $(find aar -path '*/res/values*' -name '*.xml')
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml $res \
  -I /usr/share/android-framework-res/framework-res.apk -J gen -F res.apk --extra-packages ${packages#:}
javac -nowarn -d classes $(find gen -name '*.java')
