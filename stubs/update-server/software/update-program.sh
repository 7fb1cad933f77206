#!/bin/sh
# Sample program file of the stand-in update server: the loader downloads and starts it.
echo "Sample update program started: $0"
