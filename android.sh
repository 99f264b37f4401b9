#!/bin/bash
# Run by Maven (exec, generate-resources) with: local repo, project test class path.
# Resolves the AARs listed in pom.xml's profile 'android' (Maven itself puts no AAR on a class path,
# and androidx POMs' exact version ranges clash), unpacks their classes into target/classes
# (test scope: target/test-classes), links every res/ with aapt2 into target/android/res.apk,
# compiles the libraries' R classes (the app's own R.java is committed) and writes Robolectric's test_config.properties.
set -euo pipefail
M2=$1 CP=$2 T=target/android FW=/usr/share/android-framework-res/framework-res.apk
PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml)
rm -rf $T; mkdir -p $T/res $T/gen target/classes target/test-classes/com/android/tools
# direct deps "g a v scope", one <dependency> per line in the profile
sed -n '/<profile><id>android</,/<\/profile>/s#.*<groupId>\(.*\)</groupId><artifactId>\(.*\)</artifactId><version>\([^<]*\)</version>\(<scope>\(.*\)</scope>\)\{0,1\}.*#\1 \2 \3 \5#p' pom.xml >$T/direct.txt
typ() { grep -qs '<packaging>aar</packaging>' $M2/${1//.//}/$2/$3/$2-$3.pom && echo aar || echo jar; }
pom() { # $1: dependencies "g a v scope" file, $2: extra xml per dependency; manages every known g:a (jar and aar) at its chosen version
  echo "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencyManagement><dependencies>"
  while read -r g a v s; do for t in jar aar; do echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type></dependency>"; done; done <$T/known.txt
  echo "</dependencies></dependencyManagement><dependencies>"
  while read -r g a v s; do echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$(typ $g $a $v)</type><scope>${s:-compile}</scope>$2</dependency>" | sed 's/>main</>compile</'; done <$1
  echo "</dependencies></project>"
}
pick() { # "g a v scope" lines -> highest version per g:a, androidx groups aligned (but annotation, test), scope main if any
  sort -k1,1 -k2,2 -k3,3V | awk '{f=$1; if (f ~ /^androidx\.compose\.(ui|foundation|animation|runtime|material)$/) f="compose"
      else if (f !~ /^androidx\./ || f ~ /^androidx\.(annotation|test)/) f=$1" "$2
      k=$1" "$2; fam[k]=f; fv[f]=$3; if ($4 != "test") m[k]=1; else if (!(k in m)) m[k]=0}
    END {for (k in fam) print k, fv[fam[k]], (m[k] ? "main" : "test")}' | sort
}
mvnq() { mvn -B -q -f $T/pom.xml "$@" >$T/mvn.log 2>&1; }
pick <$T/direct.txt >$T/known.txt
for i in $(seq 20); do # collect the graph (POMs only); on a range clash learn the clashing artifacts, manage them, retry
  pom $T/direct.txt "" >$T/pom.xml
  if mvnq org.apache.maven.plugins:maven-dependency-plugin:3.8.1:tree -Dverbose -DoutputFile=$PWD/$T/tree.txt; then
    sed -E '1d; s/^[-|+\\ ]*\(?//' $T/tree.txt | awk 'function o(v) {gsub(/[][]/, "", v); sub(/,.*/, "", v); print p[1], p[2], v, p[n]}
      {n=split($1, p, ":"); o(p[n-1]); if (match($0, /managed from [^ ;)]+/)) o(substr($0, RSTART+13, RLENGTH-13))}' >$T/new.txt
  else
    grep -q 'version conflict' $T/mvn.log || { cat $T/mvn.log >&2; exit 1; }
    grep -oE '[A-Za-z0-9._-]+:[A-Za-z0-9._-]+:(jar|aar):\[?[0-9][^] ,]*' $T/mvn.log | tr -d '[' | awk -F: '{print $1, $2, $4, "test"}' >$T/new.txt
  fi
  cat $T/known.txt $T/new.txt | pick >$T/k2.txt
  if cmp -s $T/known.txt $T/k2.txt && [ -s $T/tree.txt ]; then break; fi; mv $T/k2.txt $T/known.txt; rm -f $T/tree.txt
done
[ -s $T/tree.txt ] || { echo "android.sh: could not resolve" >&2; cat $T/mvn.log >&2; exit 1; }
pick <$T/new.txt >$T/sel.txt
pom $T/sel.txt "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>" >$T/pom.xml
mvnq org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve || { cat $T/mvn.log >&2; exit 1; }
PKGS= RES=()
ux() { unzip -qo $1 -d $2 -x "META-INF/*.SF" "META-INF/*.RSA" "META-INF/*.DSA" META-INF/MANIFEST.MF "META-INF/versions/*" module-info.class 2>/dev/null || [ $? = 11 ]; }
while read -r g a v s; do
  f=$M2/${g//.//}/$a/$v/$a-$v out=target/classes; [ $s = test ] && out=target/test-classes
  if [ $(typ $g $a $v) = aar ]; then
    x=$T/aar/$g.$a; mkdir -p $x; unzip -qo $f.aar -d $x
    for j in $x/classes.jar $x/libs/*.jar; do [ -f $j ] && ux $j $out; done
    PKGS=$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $x/AndroidManifest.xml)
    if [ -n "$(ls $x/res 2>/dev/null)" ]; then # framework-res.apk is API 29: drop android:lStar (API 31)
      { grep -rlZ 'android:lStar' $x/res || true; } | xargs -0r sed -i -E 's/ android:lStar="[^"]*"//g; /<attr name="android:lStar"\/>/d'
      aapt2 compile --dir $x/res -o $T/res/$g.$a.zip; RES+=(-R $T/res/$g.$a.zip)
    fi
  elif [[ $g != org.jetbrains.kotlin && ":$CP:" != *"/${g//.//}/$a/"* ]]; then
    ux $f.jar $out
  fi
done <$T/sel.txt
aapt2 compile --dir src/main/res -o $T/res/app.zip
# The committed R.java keeps its ids: hand them to aapt2 as stable ids; only the libraries' R classes are compiled.
R=src/main/java/${PKG//.//}/R.java
awk -v p=$PKG '/static final class/ {t=$5} /public static int/ {sub(";", ""); print p ":" t "/" $4 " = " $6}' $R >$T/stable-ids.txt
# Debian's aapt2 (API 29) does not know <queries>: it links a copy without it; Robolectric reads the full manifest.
sed '/<queries>/,/<\/queries>/d' src/main/AndroidManifest.xml >$T/AndroidManifest.xml
aapt2 link -o $T/res.apk -I $FW --manifest $T/AndroidManifest.xml --auto-add-overlay "${RES[@]}" $T/res/app.zip \
  --stable-ids $T/stable-ids.txt --java $T/gen --extra-packages ${PKGS#:}
javac -nowarn -d target/classes $(find $T/gen -name R.java ! -path "*/${PKG//.//}/R.java")
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' \
  $PWD/$T/res.apk $PWD/src/main/AndroidManifest.xml $PKG >target/test-classes/com/android/tools/test_config.properties
