#!/usr/bin/env bash
# Runs example/Example.java with the arguments given (system id, field name, value) against a
# single-node HDFS (MiniDFSClusterManager) and the Redshift stand-in, then stops the HDFS.
# Run from the project's root after the README's build command; NN_PORT picks the name node port.
set -euo pipefail
port=${NN_PORT:-8020}
bash stubs/redshift-postgres.sh
mvn -q -B -ntp compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
cp=target/classes:$(cat target/classpath.txt)
java="java -Dslf4j.internal.verbosity=ERROR"

rm -rf target/example-hdfs target/example-conf
mkdir -p target/example-conf
$java -cp "$cp" org.apache.hadoop.test.MiniDFSClusterManager -format -nnport "$port" \
	-D hdfs.minidfs.basedir=target/example-hdfs -writeConfig target/example-conf/core-site.xml \
	-writeDetails target/example-conf/details.json >target/example-hdfs.log 2>&1 &
hdfs=$!
trap 'kill $hdfs; wait $hdfs 2>/dev/null || true' EXIT
for i in $(seq 60); do [ -s target/example-conf/details.json ] && break; sleep 1; done
test -s target/example-conf/details.json # else see target/example-hdfs.log

folder=$(sed -n 's/^security.schema.location=//p' src/main/resources/conf/cvsecurity.properties)
$java -cp "target/example-conf:$cp" org.apache.hadoop.fs.FsShell -mkdir -p "/$folder"
$java -cp "target/example-conf:$cp" org.apache.hadoop.fs.FsShell -put -f stubs/security-schema.properties "/$folder/"
$java -cp "$cp" -Dnamenode="localhost:$port" example/Example.java "$@"
