# ndk-build script of the sample; the stand-in build copies prebuilt/<abi>/*.so instead of compiling.
