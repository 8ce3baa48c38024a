package uts.sdk.modules.uniCmark
